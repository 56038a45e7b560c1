/*
 * Replaces tiger-types' org.jvnet.tiger_types.Types (ahead of the jar on the class path): Stapler
 * 1.263 calls bind(Type, GenericDeclaration, ParameterizedType), which the served tiger-types 1.4
 * lacks. Holds the members that Stapler and tiger-types' Lister call.
 */
package org.jvnet.tiger_types;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Types {
    @SuppressWarnings("unchecked")
    public static <T> Class<T> erasure(Type type) {
        if (type instanceof Class) {
            return (Class<T>) type;
        } else if (type instanceof ParameterizedType) {
            return erasure(((ParameterizedType) type).getRawType());
        } else if (type instanceof GenericArrayType) {
            return (Class<T>) Array.newInstance(erasure(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
        } else if (type instanceof WildcardType) {
            return erasure(((WildcardType) type).getUpperBounds()[0]);
        } else if (type instanceof TypeVariable) {
            return erasure(((TypeVariable<?>) type).getBounds()[0]);
        }
        throw new IllegalArgumentException("Unknown type: " + type);
    }

    /** The supertype of type whose erasure is base, with the type arguments of type bound into it; null if none. */
    public static Type getBaseClass(Type type, Class<?> base) {
        Class<?> clazz = erasure(type);
        if (clazz == base) {
            return type;
        } else if (!base.isAssignableFrom(clazz)) {
            return null;
        }
        List<Type> supertypes = new ArrayList<>(Arrays.asList(clazz.getGenericInterfaces()));
        if (clazz.getGenericSuperclass() != null) {
            supertypes.add(clazz.getGenericSuperclass());
        }
        for (Type supertype : supertypes) {
            Type bound = type instanceof ParameterizedType ? bind(supertype, clazz, (ParameterizedType) type) : supertype;
            Type found = getBaseClass(bound, base);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static Type getTypeArgument(Type type, int i) {
        if (type instanceof ParameterizedType) {
            return ((ParameterizedType) type).getActualTypeArguments()[i];
        }
        throw new IllegalArgumentException(type + " has no type arguments");
    }

    public static Type getTypeArgument(Type type, int i, Type defaultValue) {
        return type instanceof ParameterizedType ? getTypeArgument(type, i) : defaultValue;
    }

    /** type with the type variables of decl replaced by the type arguments of args. */
    public static Type bind(Type type, GenericDeclaration decl, ParameterizedType args) {
        if (type instanceof TypeVariable) {
            TypeVariable<?>[] variables = decl.getTypeParameters();
            for (int i = 0; i < variables.length; i++) {
                if (variables[i].equals(type)) {
                    return args.getActualTypeArguments()[i];
                }
            }
        } else if (type instanceof ParameterizedType) {
            ParameterizedType parameterized = (ParameterizedType) type;
            Type[] arguments = parameterized.getActualTypeArguments().clone();
            for (int i = 0; i < arguments.length; i++) {
                arguments[i] = bind(arguments[i], decl, args);
            }
            return new ParameterizedTypeImpl(erasure(parameterized.getRawType()), arguments, parameterized.getOwnerType());
        }
        // Array and wildcard types come back unbound here, while tiger-types also binds the type
        // variables inside them.
        return type;
    }
}
