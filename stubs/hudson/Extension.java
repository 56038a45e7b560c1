/* Stand-in for Jenkins core's hudson.Extension: SezPoz indexes the marked classes at compile time, and the host loads them. */
package hudson;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.java.sezpoz.Indexable;

/**
 * Source retention and a type-only target, unlike core's runtime annotation.
 */
@Indexable
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
public @interface Extension {
}
