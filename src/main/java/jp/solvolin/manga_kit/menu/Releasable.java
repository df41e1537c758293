/*
 * Single-method contract for freeing a menu's held resources.
 */
package jp.solvolin.manga_kit.menu;

public interface Releasable {
	public void release();
}
