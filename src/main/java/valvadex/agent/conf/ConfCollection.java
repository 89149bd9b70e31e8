package valvadex.agent.conf;

import valvadex.agent.Configure;

/**
 * Size past which a collection watched by CollectionHolderASM raises an alert (ConfHook
 * hook_collection_holder_patterns names the holders).
 */
public class ConfCollection {

	/**
	 * The field and apply share the default, so it holds before the first apply.
	 */
	public static int collection_holder_max_size = 10000;

	public static void apply(Configure conf) {
		collection_holder_max_size = conf.getInt("collection_holder_max_size", 10000);
	}
}
