/* Stand-in for Jenkins core's hudson.PluginManager: the stand-in host holds one plug-in, this one. */
package hudson;

public class PluginManager {
    private final PluginWrapper plugin = new PluginWrapper();

    /**
     * Every class, even a core one, maps to this plug-in.
     */
    public PluginWrapper whichPlugin(Class<?> clazz) {
        return plugin;
    }

    public PluginWrapper getPlugin(String shortName) {
        return plugin.getShortName().equals(shortName) ? plugin : null;
    }
}
