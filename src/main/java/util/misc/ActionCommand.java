/*
 * Keeps at most one pending unbind action per site in a lazily made Hashtable; ActionBase removes
 * the entry when the reply arrives, so isUnbindingSns is true only in between.
 */
package util.misc;

import java.util.Dictionary;
import java.util.Hashtable;

public class ActionCommand {
	static Dictionary<Long, ActionBase> snsSite;
	public static synchronized void unbindSns(int site) {
		if (snsSite == null) {
			snsSite = new Hashtable<Long, ActionBase>();
		}
		if (isUnbindingSns(site)) {
			return;
		}
		// The cast matters: keys are Long, and an Integer key would never match.
		ActionBase cmd = snsSite.get((long)site);
		if (cmd == null) {
			cmd = new UnbindSns(site);
			cmd.invokeApi();
			cmd.commands = snsSite;
			cmd.identifier = site;
			snsSite.put((long)site, cmd);
		}
	}
	
	public static boolean isUnbindingSns(int site) {
		if (snsSite == null) {
			return false;
		}
		else if (snsSite.get((long)site) != null) {
			return true;
		}
		return false;
	}
}
