package com.alnedor.visittag;

/**
 * The public boards of the menu (notice, FAQ, inquiry): web pages with the same extras.
 */
public class BoardPublic extends WebPage {
}
