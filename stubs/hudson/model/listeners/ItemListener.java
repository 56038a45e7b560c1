/* Stand-in for Jenkins core's hudson.model.listeners.ItemListener: told by the host when a job is deleted. */
package hudson.model.listeners;

import hudson.model.Item;

public abstract class ItemListener {
    public void onDeleted(Item item) {
    }
}
