/*
 * Handles drags in the channels view: the selected channel becomes the drag data, a drag is
 * refused while the view reports dropping, and each finished drag clears that flag.
 */
package com.pelviza.dpdev.ui.views.chanels.internal;

import com.pelviza.dpdev.ui.views.ChannelsViewer;

import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;

/**
 * Drag listener class.
 */
public class ChannelDragListener implements DragSourceListener {
	
	private ChannelsViewer view;
	
	/**
	 * Constructor.
	 * 
	 * @param view
	 */
	public ChannelDragListener(ChannelsViewer view) {
		this.view = view;
	}

	@Override
	public void dragFinished(DragSourceEvent event) {
		view.setDropping(false);
	}

	@Override
	public void dragSetData(DragSourceEvent event) {
		event.data = view.getSelectedChannel();
	}

	@Override
	public void dragStart(DragSourceEvent event) {
		// Setting doit to false makes SWT cancel the drag before it begins.
		if (view.isDropping())
			event.doit = false;
		else
			event.doit = true;
	}

}
