/*
 * Swing window that gathers a tag phrase, an image folder and an output folder, then runs the
 * tagger over every entry in the image folder. The text fields are read only when a button is
 * pressed, while the checkbox keeps the simple flag current to choose SimpleTagger or the default
 * Tagger. Validation errors and results appear in the bottom status label, red for problems and
 * green for success.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/* GUI for our Tagger 
*/
public class TaggerFrame extends JFrame {
  /**
   * Both folder fields start at the directory the JVM was launched from.
   */
  static String startDir = System.getProperty("user.dir");

  /**
   * The default phrase holds an escape sequence that Tagger.unescapify decodes when tagging.
   */
  JTextField string = new JTextField("\\u00a9 Your Name",44);
  JTextField out    = new JTextField(startDir, 32);
  JTextField dir    = new JTextField(startDir, 32);
  /**
   * Starts true to match the checkbox, which is set selected below.
   */
  boolean simple    = true;
  JLabel status     = new JLabel(" * Welcome to the Image Tagger!");

  TaggerFrame() {
    super("\u263a Pat's Image Tagger \u263a");
		setSize( 460, 250);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    setResizable(false);
    Container content = getContentPane();
    content.setLayout( new BorderLayout() );
    
    // Components
    FlowLayout flow = new FlowLayout();
    JPanel panel = new JPanel(flow);
    flow.setAlignment(FlowLayout.LEADING);
    flow.setHgap(7); flow.setVgap(10);

    // String Input
    Font font = new Font("Courier",Font.PLAIN, 12);
    JLabel stringLabel = new JLabel("   Tag Phrase ");
    JLabel outLabel    = new JLabel("Output Folder ");
    JLabel dirLabel    = new JLabel(" Image Folder ");

    // Select Tagger Style
    JCheckBox simpleBox = new JCheckBox("Simple? Small Lower Right Tag");
    simpleBox.setSelected(true);

    // Browser Button
    JButton browseDir = new JButton("Browse");
    JButton browseOut = new JButton("Browse");
    
    // Run Button
    JButton tagButton = new JButton("Tag Images");
    JButton testButton = new JButton("Test");
    tagButton.setBorder( new EmptyBorder(10,170,10,170) );

    stringLabel.setAlignmentX( RIGHT_ALIGNMENT );
    outLabel.   setAlignmentX( RIGHT_ALIGNMENT );
    dirLabel.   setAlignmentX( RIGHT_ALIGNMENT );
    stringLabel.setFont(font);
    outLabel.   setFont(font);
    dirLabel.   setFont(font);

    string.setFont(font);
    EmptyBorder inputBorder = new EmptyBorder(3,2,3,2);
    string.setBorder( inputBorder );

    status.setFont(font);
    status.setBorder( new EmptyBorder(5,2,5,2) );
    // The label must be opaque for its white background to be painted.
    status.setOpaque(true);
    status.setBackground( Color.white );

    out.   setFont(font);
    out.   setBorder( inputBorder );
    dir.   setFont(font);
    dir.   setBorder( inputBorder );
    
    // Layout
    panel.add(stringLabel); panel.add(string);
    panel.add(dirLabel);    panel.add(dir);    panel.add(browseDir);
    panel.add(outLabel);    panel.add(out);    panel.add(browseOut);
    panel.add(simpleBox);
    panel.add(testButton);  panel.add(tagButton);
    content.add(panel,BorderLayout.CENTER);
    content.add(status,BorderLayout.SOUTH);

    browseDir.addActionListener( 
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (TaggerFrame.this.chooseDir(dir)) {
            File d = new File( dir.getText() );
            if (d.isDirectory()) 
            { int c = d.list().length;
              TaggerFrame.this.good("There's "+c+" Images in that Folder");  
            }
          }
      }});
    
    browseOut.addActionListener( 
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          TaggerFrame.this.chooseDir(out);
      }});
    
    simpleBox.addActionListener( 
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          TaggerFrame.this.simple = simpleBox.isSelected();
      }});

    testButton.addActionListener( 
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Shows the decoded phrase without touching any files, so escapes can be checked before
          // a run.
          TaggerFrame.this.status.setText(" * Tag: "+Tagger.unescapify(string.getText()));
      }});

    tagButton.addActionListener( 
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          File d = new File( dir.getText() );
          File o = new File( out.getText() );
          if      (string.getText().length()==0)   bad("Tag Phrase is Empty!");
          else if (!d.isDirectory())               bad("Bad Image Folder Given!");
          else if (!o.isDirectory())               bad("Bad Output Folder Given!");
          else {
            // Assemble Arg List
            String[] list = d.list();
            // Guarantees at least two arguments; otherwise Tagger.main would print usage and exit
            // the whole application.
            if (list.length == 0) { bad("No Images in that Folder!"); return; }
            String[] args = new String[list.length+1];
            // Passes the raw text, because Tagger.main decodes escapes itself.
            args[0] = string.getText();
            // tag decides per entry and adds 1 only for files it tags and writes.
            for (int i=0; i<list.length; i++) { args[i+1] = d.getAbsolutePath()+Tagger.sep+list[i]; }
            // Runs inside the button handler, so the window does not respond until every file is
            // processed.
            int count = Tagger.main(args, ( simple ? new SimpleTagger() : new Tagger() ), o.getAbsolutePath());
            good("Finished Tagging "+count+" Images \u263a");
          }
      }});

  }

  /**
   * The message replaces any earlier status.
   */
  void bad(String message) {
    status.setText(" ! "+message);
    status.setForeground(Color.red);
  }

  void good(String message) {
    status.setText(" * "+message);
    status.setForeground(new Color(0,180,0));
  }

  /**
   * Opens a folders-only chooser, starting at the field's folder when that is valid. On any result
   * other than cancel, it writes the chosen absolute path into the field and returns true;
   * otherwise the field is unchanged.
   */
  boolean chooseDir(JTextField directory) {
    JFileChooser getDir = new JFileChooser();
    getDir.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    File d = new File(directory.getText());
    if (d.isDirectory()) getDir.setCurrentDirectory(d);
    if (JFileChooser.CANCEL_OPTION != getDir.showOpenDialog(this)) {
      directory.setText( getDir.getSelectedFile().getAbsolutePath() );
      return true;
    }
    return false;
  }  


  /**
   * Only shows the window; all work happens in the button listeners.
   */
  public static void main (String[] args) {
    new TaggerFrame().setVisible(true);  
  }



}
