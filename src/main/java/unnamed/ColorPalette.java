package unnamed;

/**
 * Text styles used by the screens.
 *
 */
public interface ColorPalette
{
   /**
    * Blue text style.
    */
   TextStyle infoColor = new TextStyle(new RgbColor(0, 0, 0xff));

   /**
    * Blue text style.
    */
   TextStyle linkColor = new TextStyle(new RgbColor(0, 0, 0xff));

   /**
    * Black text style.
    */
   TextStyle textColor = new TextStyle(new RgbColor(0, 0, 0));

   /**
    * Blue text style.
    */
   TextStyle highlightColor = new TextStyle(new RgbColor(0, 0, 0xff));
}
