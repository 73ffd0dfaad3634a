/*
 * Applet that, on start, asks the browser to load its own code base URL in the top-level frame,
 * and otherwise prints and draws that URL.
 */
import java.applet.Applet;
import java.awt.Graphics;
import java.net.URL;

public class RedirectionApplet extends Applet{

	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = 5774549919529722612L;

	/*
	 * (non-Javadoc)
	 * @see java.applet.Applet#init()
	 */
	public void init() 
	{
		super.init();
		try {
			System.out.println(getCodeBase());
			// The "_top" target replaces the whole browser window rather than only the applet's
			// frame.
			getAppletContext().showDocument(new URL(getCodeBase().toString()),"_top");
		} catch (Exception ex){}


	}


	/* (non-Javadoc)
	 * @see java.applet.Applet#paint(java.awt.Graphics)
	 */
	@Override
	public void paint(Graphics g) 
	{
		System.err.println(getCodeBase());
		g.drawString(getCodeBase().toString(), 50, 25);
	}



}
