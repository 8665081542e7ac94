/*
 * Tests the tagging window by building it, typing into its fields, clicking its buttons by label
 * and checking the status text and the files written. Every component access goes through onEdt,
 * which runs the work on the Swing event thread and blocks until it finishes. A fresh frame is
 * shown before each test and disposed after it. The browse helper clicks without waiting and then
 * polls for the chooser dialog and the filled field. Test images come from TaggerTest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/* Drives the window through its own components; needs an X display */
public class TaggerFrameTest {
  /**
   * Gives each test new folders that are removed afterwards.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  TaggerFrame frame;

  /**
   * The FutureTask carries the result or the thrown exception back to the caller, and get rethrows
   * a failure wrapped in ExecutionException. invokeAndWait throws an Error if called from the
   * event thread itself, so this is only for the test thread.
   */
  static <T> T onEdt(Callable<T> call) throws Exception {
    FutureTask<T> task = new FutureTask<>(call);
    SwingUtilities.invokeAndWait(task);
    return task.get();
  }

  /**
   * Walks the tree depth first and collects matches in component order. The text must match
   * exactly.
   */
  static void buttons(Container c, String text, List<AbstractButton> found) {
    for (Component k : c.getComponents()) {
      if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())) found.add((AbstractButton) k);
      if (k instanceof Container) buttons((Container) k, text, found);
    }
  }

  /**
   * Index picks among buttons with the same label in tree order, so 0 and 1 are the first and
   * second Browse buttons. get throws if fewer buttons match.
   */
  AbstractButton button(String text, int index) {
    List<AbstractButton> found = new ArrayList<>();
    buttons(frame.getContentPane(), text, found);
    return found.get(index);
  }

  /**
   * doClick fires the action listeners before it returns, so the status is read straight after.
   */
  void click(String text) throws Exception {
    onEdt(() -> { button(text, 0).doClick(); return null; });
  }

  String status() throws Exception { return onEdt(frame.status::getText); }

  /* Clicks a Browse button, approves the folder in the chooser it opens, and waits for the field */
  void browse(int index, File folder, JTextField field) throws Exception {
    // invokeLater lets the test thread go on while the chooser is open.
    SwingUtilities.invokeLater(button("Browse", index)::doClick);
    JFileChooser chooser = null;
    // Polls up to 200 times at 50 ms, about ten seconds, for a showing dialog whose first content
    // component is a JFileChooser. If none appears, chooser stays null and the next call fails.
    for (int t = 0; chooser == null && t < 200; t++) {
      Thread.sleep(50);
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser)
          chooser = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
    }
    // A final copy so the lambda can capture it.
    JFileChooser approved = chooser;
    onEdt(() -> { approved.setSelectedFile(folder); approved.approveSelection(); return null; });
    // Waits up to 100 × 50 ms for the field to show the absolute path.
    for (int t = 0; t < 100 && !onEdt(field::getText).equals(folder.getAbsolutePath()); t++) Thread.sleep(50);
    assertEquals(folder.getAbsolutePath(), onEdt(field::getText));
  }

  @Before public void open() throws Exception {
    frame = onEdt(() -> { TaggerFrame f = new TaggerFrame(); f.setVisible(true); return f; });
  }

  @After public void close() throws Exception {
    onEdt(() -> { frame.dispose(); return null; });
  }

  @Test public void testButtonShowsDecodedPhrase() throws Exception {
    // The field holds a backslash escape as literal text, which the Test button shows decoded.
    onEdt(() -> { frame.string.setText("\\u00a9 Me"); return null; });
    click("Test");
    assertEquals(" * Tag: \u00a9 Me", status());
  }

  /**
   * The first run uses the box's starting state and marks only the lower right. After one click on
   * the box, the tag covers the lower left and the lower right stays unchanged.
   */
  @Test public void tagImagesFollowsSimpleBox() throws Exception {
    File in = tmp.newFolder("in"), simple = tmp.newFolder("simple"), full = tmp.newFolder("full");
    File a = TaggerTest.image(in, "a.png", "png");
    TaggerTest.image(in, "b.png", "png");

    onEdt(() -> { frame.dir.setText(in.getPath()); frame.out.setText(simple.getPath()); return null; });
    click("Tag Images");
    assertEquals(" * Finished Tagging 2 Images \u263a", status());
    // Two images with a thumbnail and a tag each make four files.
    assertEquals(4, simple.list().length);
    File tag = new File(simple, "a_tag.png");
    assertTrue(TaggerTest.lowerRight(a, tag) > 20);
    assertEquals(0, TaggerTest.lowerLeft(a, tag));

    click("Simple? Small Lower Right Tag");
    onEdt(() -> { frame.out.setText(full.getPath()); return null; });
    click("Tag Images");
    assertEquals(" * Finished Tagging 2 Images \u263a", status());
    tag = new File(full, "a_tag.png");
    assertTrue(TaggerTest.lowerLeft(a, tag) > 50);
    assertEquals(0, TaggerTest.lowerRight(a, tag));
  }

  @Test public void tagImagesReportsEachError() throws Exception {
    // missing is never created.
    File good = tmp.newFolder("good"), empty = tmp.newFolder("empty"), missing = new File(good, "missing");
    TaggerTest.image(good, "a.png", "png");
    // Each row holds a phrase, an image folder, an output folder and the expected status. Each row
    // after the first has exactly one bad value.
    String[][] cases = {
      { "", good.getPath(), good.getPath(), " ! Tag Phrase is Empty!" },
      { "x", missing.getPath(), good.getPath(), " ! Bad Image Folder Given!" },
      { "x", good.getPath(), missing.getPath(), " ! Bad Output Folder Given!" },
      { "x", empty.getPath(), good.getPath(), " ! No Images in that Folder!" } };
    for (String[] c : cases) {
      // The frame is reused, so all three fields are set again for each case.
      onEdt(() -> { frame.string.setText(c[0]); frame.dir.setText(c[1]); frame.out.setText(c[2]); return null; });
      click("Tag Images");
      assertEquals(c[3], status());
    }
  }

  @Test public void browseButtonsSetTheirFolders() throws Exception {
    File in = tmp.newFolder("in"), out = tmp.newFolder("out");
    TaggerTest.image(in, "a.png", "png");
    TaggerTest.image(in, "b.jpg", "jpg");

    // Index 0 is the image folder's button and index 1 the output folder's. Choosing in counts its
    // png and jpg.
    browse(0, in, frame.dir);
    assertEquals(" * There's 2 Images in that Folder", status());

    browse(1, out, frame.out);
  }
}
