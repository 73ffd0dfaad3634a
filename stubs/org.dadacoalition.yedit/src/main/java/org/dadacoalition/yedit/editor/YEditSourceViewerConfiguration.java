// Stand-in written for DPDev: YEdit's source viewer configuration, with the members DPDev calls.
package org.dadacoalition.yedit.editor;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;

/**
 * Colours YAML comments and quoted strings.
 */
public class YEditSourceViewerConfiguration extends TextSourceViewerConfiguration {

	@Override
	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
		// Only comments and quoted strings are coloured in this stub, with fixed colours; YEdit
		// also colours keys, anchors, aliases, tags and document markers, with colours taken from
		// its preferences.
		RuleBasedScanner scanner = new RuleBasedScanner();
		Token comment = new Token(new TextAttribute(color(new RGB(63, 127, 95))));
		Token string = new Token(new TextAttribute(color(new RGB(42, 0, 255)), null, SWT.NORMAL));
		scanner.setRules(new IRule[] { new EndOfLineRule("#", comment), new SingleLineRule("\"", "\"", string, '\\'),
				new SingleLineRule("'", "'", string) });
		PresentationReconciler reconciler = new PresentationReconciler();
		DefaultDamagerRepairer dr = new DefaultDamagerRepairer(scanner);
		reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
		reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);
		return reconciler;
	}

	private static org.eclipse.swt.graphics.Color color(RGB rgb) {
		String key = "org.dadacoalition.yedit." + rgb;
		if (!JFaceResources.getColorRegistry().hasValueFor(key))
			JFaceResources.getColorRegistry().put(key, rgb);
		return JFaceResources.getColorRegistry().get(key);
	}
}
