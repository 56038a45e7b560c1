/* Stand-in for Jenkins remoting's hudson.remoting.VirtualChannel: the stand-in host has no agents, so none is ever handed out. */
package hudson.remoting;

public interface VirtualChannel {
}
