package com.pelviza.dpdev.ui.views.chanels.internal;

import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Sorts the devices and channels of the channels tree by their labels.
 */
@SuppressWarnings("deprecation")
public class ChannelsSorter extends ViewerSorter {
}
