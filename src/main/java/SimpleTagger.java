/*
 * Tags images with one small phrase near the lower-right corner by overriding only the drawing
 * step of Tagger, so loading, thumbnailing and file writing are inherited; main runs the standard
 * command-line flow with the current directory as output.
 */
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

// Customized Version
public class SimpleTagger extends Tagger{

  public static void main(String[] args) {
    Tagger.main(args, new SimpleTagger(), "./");
  }

  // Custom Place Tag Function
  void placeTag(String tag, BufferedImage image, Graphics2D g) {
    int i_w = image.getWidth();
    int i_h = image.getHeight();

    int m = 10;
    Font font = new Font("Serif",Font.BOLD, i_h/25);
    TextLayout layout = new TextLayout(tag, font, g.getFontRenderContext() );

    AffineTransform transform = new AffineTransform();
    // Shifts the text left by its bounds width plus the 10-pixel margin and puts the baseline 10
    // pixels above the bottom; e.g. an 800x600 image gets a 24-point font.
    transform.setToTranslation((int)(i_w-layout.getBounds().getWidth())-m, i_h-m);
    Shape outline = layout.getOutline(transform);

    g.setComposite(AlphaComposite.SrcOver.derive(0.5f));
    g.setColor(Color.white);
    g.fill(outline);
    g.setComposite(AlphaComposite.SrcOver.derive(0.9f));
    g.setColor(Color.black);
    g.draw(outline);
  }

}
