/*
 * Defines a single permission-name constant: a fixed prefix joined to this package name.
 */
package cn.com.selrebex.ui;

public final class Manifest {

	public static final class permission {
		public static final String ui = "getui.permission.GetuiService."
				+ "cn.com.selrebex.ui";
	}
}
