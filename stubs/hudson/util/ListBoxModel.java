/* Stand-in for Jenkins core's hudson.util.ListBoxModel: a select's options, answered as JSON from a doFill...Items method. */
package hudson.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.StaplerResponse;

/**
 * Lacks Jenkins's add(name, value) shorthands, so options go in as Option objects.
 */
public class ListBoxModel extends ArrayList<ListBoxModel.Option> implements HttpResponse {
    private static final long serialVersionUID = 1L;

    public ListBoxModel() {
    }

    public ListBoxModel(Collection<Option> options) {
        super(options);
    }

    /**
     * Writes the JSON by hand and ignores node, where Jenkins serves the model as an exported
     * bean.
     */
    @Override
    public void generateResponse(StaplerRequest req, StaplerResponse rsp, Object node) throws IOException {
        JSONArray values = new JSONArray();
        for (Option option : this) {
            values.add(new JSONObject().element("name", option.name).element("value", option.value).element("selected", option.selected));
        }
        rsp.setContentType("application/json;charset=UTF-8");
        rsp.getWriter().print(new JSONObject().element("values", values));
    }

    public static final class Option {
        public final String name;
        public final String value;
        public final boolean selected;

        public Option(String name) {
            this(name, name, false);
        }

        public Option(String name, String value, boolean selected) {
            this.name = name;
            this.value = value;
            this.selected = selected;
        }
    }
}
