package com.lanviza.view.helpers;

/**
 * Finds a resource id in a package's generated R class without a Context.
 */
public class ResourceHelper {

	/**
	 * The id of R.type.name in the package, or 0 when the package has no such resource.
	 */
	public static int getIdentifier(String packageName, String type, String name) {
		try {
			// E.g. ("com.app", "drawable", "icon") reads com.app.R$drawable.icon. Any failure,
			// such as a missing class or field, gives 0.
			return Class.forName(packageName + ".R$" + type).getField(name).getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}
}
