package com.pelviza.dpdev.ui.views.chanels.internal;

import com.pelviza.dpdev.ui.views.channels.models.Channel;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * Transfer of a channel dragged from the channels tree to a chart. The channel never leaves the
 * view, so the transfer keeps it in memory and passes only its registered type name.
 */
public class ChannelTransfer extends ByteArrayTransfer {

	private static final String TYPE_NAME = "com.pelviza.dpdev.ui.views.channelTransfer"; //$NON-NLS-1$
	private static final int TYPE_ID = registerType(TYPE_NAME);

	private static final ChannelTransfer INSTANCE = new ChannelTransfer();

	/** The channel being dragged. */
	private Channel channel;

	private ChannelTransfer() {
	}

	/**
	 * Returns the singleton transfer.
	 */
	public static ChannelTransfer getInstance() {
		return INSTANCE;
	}

	@Override
	protected int[] getTypeIds() {
		return new int[] {TYPE_ID};
	}

	@Override
	protected String[] getTypeNames() {
		return new String[] {TYPE_NAME};
	}

	@Override
	protected void javaToNative(Object object, TransferData transferData) {
		channel = (Channel) object;
		super.javaToNative(TYPE_NAME.getBytes(), transferData);
	}

	@Override
	protected Object nativeToJava(TransferData transferData) {
		super.nativeToJava(transferData);
		return channel;
	}

	@Override
	protected boolean validate(Object object) {
		return object instanceof Channel;
	}
}
