package com.zentarix.client.widget;

/**
 * A view or screen that can tell whether the user changed it since it was filled in.
 */
public interface IViewChangeable {
	boolean isChanged();
}
