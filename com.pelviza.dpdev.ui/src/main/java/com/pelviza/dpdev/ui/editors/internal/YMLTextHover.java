package com.pelviza.dpdev.ui.editors.internal;

import com.pelviza.dpdev.build.internal.WizardTextHover;

/**
 * Shows the help text of an editor control while the mouse rests on it: the same hover as the
 * build plug-in's wizards ({@link WizardTextHover}), whose content provider interface the
 * editor's one extends.
 */
public class YMLTextHover extends WizardTextHover {
}
