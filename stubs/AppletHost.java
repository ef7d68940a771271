/*
 * STAND-IN, not part of the product: the browser's applet host, which this machine does not have.
 * It does only that host's part: a Frame holding a real applet.WebShow, a stub whose code base and
 * document base are the URL given, init(), the frame shown sized to the applet, then start();
 * closing the window calls stop() and destroy() and exits. After the build:
 *
 *   java -cp target/classes stubs/AppletHost.java http://localhost:8080/
 */
import applet.WebShow;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

public class AppletHost {
	public static void main(String[] args) throws Exception {
		URL base = new URL(args[0]);
		WebShow applet = new WebShow();
		// Every parameter reads as null and there is no applet context, unlike a browser's applet
		// host.
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return base; }
			public URL getCodeBase() { return base; }
			public String getParameter(String name) { return null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		Frame frame = new Frame("WebShow " + base);
		applet.init();
		frame.add(applet);
		frame.pack();
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				applet.stop();
				applet.destroy();
				frame.dispose();
				System.exit(0);
			}
		});
		frame.setVisible(true);
		applet.start();
	}
}
