package com.pelviza.dpdev.internal.ui;

import com.pelviza.dpdev.internal.IDigiDevicesContentProvider;

/**
 * Content provider for the XBee devices: the elements of the list of discovered nodes.
 */
public class XBeeDevicesContentProvider extends IDigiDevicesContentProvider {
}
