import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Contains static utility methods
 */
public final class Util {
	/**
	 * Start of the protected code range (start_pc)
	 */
	public int startPc;
	/**
	 * End of the protected code range, exclusive (end_pc)
	 */
	public int endPc;
	/**
	 * Start of the handler (handler_pc)
	 */
	public int handlerPc;
	/**
	 * Constant pool index of the caught class, 0 for any (catch_type)
	 */
	public int catchType;
	
	/**
	 * Constructor
	 * @param startPc Start pc
	 * @param endPc End pc
	 * @param handlerPc Handler pc
	 * @param catchType Catch type
	 */
	public Util(int startPc, int endPc, int handlerPc, int catchType){
		this.startPc = startPc;
		this.endPc = endPc;
		this.handlerPc = handlerPc;
		this.catchType = catchType;
	}
	
	/**
	 * Constructor
	 * @param in Input stream
	 */
	Util(DataInputStream in) throws IOException{
		// Four unsigned 16-bit values are read in startPc, endPc, handlerPc, catchType order, so
		// each field holds 0..65535.
		this.startPc = in.readUnsignedShort();
		this.endPc = in.readUnsignedShort();
		this.handlerPc = in.readUnsignedShort();
		this.catchType = in.readUnsignedShort();
	}
	
	/**
	 * Swaps two int values inside an int[] array
	 * @param x Array
	 * @param a First position
	 * @param b Second position
	 */
	private static void swap(int[] x, int a, int b){
		int t = x[a];
		x[a] = x[b];
		x[b] = t;
	}
	
	/**
	 * Returns the index of the median of the three referenced values
	 * @param x Array
	 * @param a First index
	 * @param b Second index
	 * @param c Third index
	 * @return Index of the median value
	 */
	private static int median3(int[] x, int a, int b, int c){
		// Returns an index, not a value. For values 3, 1, 2 it returns c, whose value 2 is the
		// median.
		return (x[a] < x[b]
               ? (x[b] < x[c] ? b : x[a] < x[c] ? c : a)
               : (x[b] > x[c] ? b : x[a] > x[c] ? c : a));      
	}

	/**
	 * Swaps n consecutive elements starting at a with those starting at b
	 * @param x Array
	 * @param a First start position
	 * @param b Second start position
	 * @param n Number of elements
	 */
	private static void swapRange(int[] x, int a, int b, int n){
		for(int i = 0; i < n; i++, a++, b++) {
			swap(x, a, b);
		}
	}

	/**
	 * Sorts len elements starting at off in ascending order
	 * @param x Array
	 * @param off Start position
	 * @param len Number of elements
	 */
	private static void sortRange(int[] x, int off, int len){
	    // Insertion sort on smallest arrays
	    if (len < 7) {
	        // Fewer than 7 elements are sorted by insertion sort, without partitioning.
	        for (int i=off; i<len+off; i++)
	            for (int j=i; j>off && (x[j-1]>x[j]); j--)
	                swap(x, j, j-1);
	        return;
	    }

	    // Choose a partition element, v
	    int m = off + (len >> 1);      // Small arrays, middle element
	    // Exactly 7 elements keep the middle as pivot. Above 40, a median of nine is taken with
	    // stride len/8; for len 80 that stride is 10.
	    if (len > 7) {
	        int l = off;
	        int n = off + len - 1;
	        if (len > 40) {        // Big arrays, pseudomedian of 9
	            int s = len/8;
	            l = median3(x, l, l+s, l+2*s);
	            m = median3(x, m-s,   m,   m+s);
	            n = median3(x, n-2*s, n-s, n);
	        }
	        m = median3(x, l, m, n); // Mid-size, med of 3
	    }
	    int v = x[m];

	    // Establish Invariant: v* (<v)* (>v)* v*
	    int a = off, b = a, c = off + len - 1, d = c;
	    // Three-way partition: values equal to v are parked at both ends, with a moving right and
	    // d moving left. Afterwards off..a-1 and d+1..end hold v, a..b-1 holds smaller values and
	    // c+1..d holds larger ones.
	    while(true) {
	        while (b <= c && (x[b]<=v)) {
	            if (x[b] == v)
	                swap(x, a++, b);
	            b++;
	        }
	        while (c >= b && (x[c]>=v)) {
	            if (x[c] == v)
	                swap(x, c, d--);
	            c--;
	        }
	        if (b > c)
	            break;
	        swap(x, b++, c--);
	    }

	    // Swap partition elements back to middle
	    int s, n = off + len;
	    // Moves the equal blocks into the middle. Taking the shorter length keeps the two swapped
	    // ranges from overlapping.
	    s = Math.min(a-off, b-a  );  swapRange(x, off, b-s, s);
	    s = Math.min(d-c,   n-d-1);  swapRange(x, b,   n-s, s);

	    // Recursively sort non-partition-elements
	    if ((s = b-a) > 1)
	        sortRange(x, off, s);
	    // Only the smaller and larger parts recurse, because values equal to v are already in
	    // their final place.
	    if ((s = d-c) > 1)
	        sortRange(x, n-s, s);
	}

	/**
	 * Sorts an int array in ascending order
	 * @param x Array
	 */
	public static void sort(int[] x){
		// An empty array returns at once through the len < 7 branch.
		sortRange(x, 0, x.length);
	}
    
	/**
	 * Splits a string at every occurrence of the splitter
	 * @param s String to split
	 * @param splitter Separator
	 * @return The parts, or null if s is null
	 */
    public static String[] split(String s, String splitter) {
		if(s == null){
			return null;
		}
		// Needed for an empty splitter, because indexOf("", start) returns start and the loop
		// below would never advance.
		if(s.equals("") || splitter.length() == 0) {
			return new String[]{s};
		}
		
		Vector v = new Vector();
		
		final int len = splitter.length();
		int start = 0;
		int pos = s.indexOf(splitter, start);
		
		// Leading, trailing and adjacent separators yield empty strings: "a,,b" gives "a", "",
		// "b", and "a," gives "a", "".
		while (pos != -1) {
			v.addElement(s.substring(start, pos));
			start = pos + len;
			
			pos = s.indexOf(splitter, start);
		}
		
		v.addElement(s.substring(start));
		
		String[] parts = new String[v.size()];
		v.copyInto(parts);
		
		return parts;
	}
    
	/**
	 * 
	 * @param width Witdth
	 * @param height Height
	 * @param color Color
	 * @return Filled image
	 */
	public static Image createFilledImage(int width, int height, int color){
		Image image = Image.createImage(width, height);
		int[] aRgbData = new int[width * height];
		image.getRGB(aRgbData, 0, width, 0, 0, width, height);
		
		// Every pixel gets the whole color including its alpha byte, since createRGBImage
		// processes alpha; 0x00FFFFFF gives a fully transparent image.
		for(int i = 0; i < aRgbData.length; i++ ){
			aRgbData[i] = color;
		}
		
		return Image.createRGBImage(aRgbData, width, height, true);
	}
	
	/**
	 * Draws a gradient
	 * @param g Graphics object
	 * @param x X-coordinate
	 * @param y Y-coordinate
	 * @param width Width
	 * @param height Height
	 * @param rgb Starting RGB value
	 * @param pivot Pivot
	 * @param isVerticalGradient Vertical gradient?
	 */
	public static void drawGradient(Graphics g, int x, int y, int width, int height, int rgb, int pivot, boolean isVerticalGradient){
		// Pivot must lie in 0..extent along the gradient direction. This check runs before the
		// empty-size return.
		if(pivot < 0 || pivot > (isVerticalGradient ? height : width)){
			throw new IllegalArgumentException();
		}
		
		if (width <= 0 || height <= 0){
			return;
		}
		
		final int startR = (rgb >> 16) & 0xFF;
		final int startG = (rgb >> 8) & 0xFF;
		final int startB = rgb & 0xFF;
		
		// An average below 170 brightens toward white; otherwise the channels are darkened.
		final int average = (startR + startG + startB) / 3;
		
		int stepR;
		int stepG;
		int stepB;
		
		float maxColorCorrection = Math.max(85, isVerticalGradient ? height : width);
		
		if(average < 170){
			int minColor = Math.min(startR, Math.min(startG, startB));
			
			int correctedBrightness;
			if(255 - minColor > maxColorCorrection){
				correctedBrightness = (int)maxColorCorrection;
			}
			else{
				correctedBrightness = 255 - minColor;
			}
			
			// For 0x204060 with extent 100: min 32, 223 > 100, so 100-15 = 85 and the factor is
			// 85/223. The steps become R 85, G 72, B 60.
			correctedBrightness -= 15;
			float colorCorrection = ((float)correctedBrightness) / ((float)(255 - minColor));
			stepR = (int)((255 - startR) * colorCorrection);
			stepG = (int)((255 - startG) * colorCorrection);
			stepB = (int)((255 - startB) * colorCorrection);
		}
		else{
			int maxColor = Math.max(startR, Math.max(startG, startB));
			
			int correctedBrightness;
			if(maxColor > maxColorCorrection){
				correctedBrightness = (int)maxColorCorrection;
			}
			else{
				correctedBrightness = maxColor;
			}
			
			// Halves the scaled channels downward. For 0xC8C8C8 with extent 100 the factor is
			// 100/2/200 = 0.25, so each step is -50. maxColor is nonzero here because the average
			// is at least 170.
			float colorCorrection = ((float)correctedBrightness) / 2.0F / ((float)maxColor);
			stepR = -(int)(startR * colorCorrection);
			stepG = -(int)(startG * colorCorrection);
			stepB = -(int)(startB * colorCorrection);
		}

		if(isVerticalGradient){
			int endX = x + width - 1;
			
			for(int i = 0; i < height; i++){
				// Up to the pivot the color ramps away from the start color. Past it, the color
				// returns so the last line gets the start color. A pivot of 0 or 1 sends every
				// line to the second formula.
				if(i <= pivot && pivot > 1) {
					g.setColor(startR + i * stepR / (pivot - 1), startG + i * stepG / (pivot - 1), startB + i * stepB / (pivot - 1));
				}
				else {
					g.setColor(startR + (height - 1 - i) * stepR / (height - 1 - pivot), startG + (height - 1 - i) * stepG / (height - 1 - pivot), startB + (height - 1 - i) * stepB / (height - 1 - pivot));
				}
				
				// The y parameter doubles as the cursor, one line per row.
				g.drawLine(x, y, endX, y);
				y++;
			}
		}
		else{
			int endY = y + height - 1;
			
			for(int i = 0; i < width; i++){
				if(i <= pivot && pivot > 1) {
					g.setColor(startR + i * stepR / (pivot - 1), startG + i * stepG / (pivot - 1), startB + i * stepB / (pivot - 1));
				}
				else {
					g.setColor(startR + (width - 1 - i) * stepR / (width - 1 - pivot), startG + (width - 1 - i) * stepG / (width - 1 - pivot), startB + (width - 1 - i) * stepB / (width - 1 - pivot));
				}
				
				g.drawLine(x, y, x, endY);
				x++;
			}
		}
	}
	
	/**
	 * Wraps text to fit inside a given width
	 * @param font The font object used for the specified text
	 * @param text The text that will be wrapped
	 * @param maxWidth The width (in pixels) each line has to fit inside
	 * @return The wrapped lines
	 */
	public static Vector wrapText(Font font, String text, int maxWidth){
		// Null text gives null, not an empty Vector.
		if(text == null){
			return null;
		}
		
		Vector vector = new Vector();
		char[] charArray = text.toCharArray();
		int charWidth = 0;
		StringBuffer currentText = new StringBuffer();
		
		for(int i = 0; i < charArray.length; i++){
			charWidth += font.charWidth(charArray[i]);
			
			// Widths accumulate per character, and a newline always forces a break. Breaks fall at
			// any character, not at word boundaries.
			if(charWidth <= maxWidth && charArray[i] != '\n'){
				currentText.append(charArray[i]);
			}
			else{
				// If the first character alone exceeds maxWidth, an empty line is emitted before
				// it.
				vector.addElement(currentText.toString());
				currentText = new StringBuffer();
				// The new line's width restarts from the character that caused the break.
				charWidth = font.charWidth(charArray[i]);
				
				if(charArray[i] != '\n'){
					currentText.append(charArray[i]);
				}
			}
		}
		
		// An empty text yields an empty Vector, and no trailing empty line is added.
		if (currentText.length() > 0) {
			vector.addElement(currentText.toString());
		}
		
		return vector;
	}
}
