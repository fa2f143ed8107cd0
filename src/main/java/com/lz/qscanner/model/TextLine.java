package com.lz.qscanner.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * <p>
 * The Class TextLine defines basic properties of a text line.
 * </p>
 * 
 */
public final class TextLine implements Serializable {
	
	/**
	 * The Class TextLineLayout enumerates all kinds of Text line layouts.
	 */
	public static final class TextLineLayout {
		
		/** The horizontal. */
		public static final int horizontal = 1;
		
		/** The vertical. */
		public static final int vertical = horizontal << 1;
		
		/** The mixed. */
		public static final int mixed = 3;
		
		/** The unknown. */
		public static final int unknown = 4;
		
		/** The values. */
		private static final int[] values = { horizontal, vertical, mixed, unknown };
	} 
	
	/** The layoutType. */
	public int layoutType;
	
	/** The text line label. */
	public String label;
	
	/** The text line segments. */
	public List<TextSegment> segments;
	
	/** The text content for display. */
	public StringBuffer text;
	
	/** The char indexes of the text. */
	public List<Integer> charIndexes;
	
	/** The start tag of the line. */
	public String startTag;
	
	/** The end tag of the line. */
	public String endTag;
    
    /** The sort key. */
    public String sortKey;
    
	/**
	 * Instantiates a new TextLine.
	 * 
	 * @param startTag the start tag of the line.
	 * @param endTag the end tag of the line.
	 */
	public TextLine(final String startTag, final String endTag) {
		// Layout defaults to horizontal. text and charIndexes stay null until setDetails is
		// called.
		this.layoutType = TextLineLayout.horizontal;
		this.startTag = startTag;
		this.endTag = endTag;
		this.segments = new ArrayList<TextSegment>();
	}
	
	/**
	 * Sets the details.
	 * 
	 * @param layoutType the layout type
	 * @param text the text
	 * @param charIndexes the char indexes
	 */
	public void setDetails(final int layoutType, final StringBuffer text,
			final List<Integer> charIndexes) {
		this.layoutType = layoutType;
		this.text = text;
		this.charIndexes = charIndexes;
	}

	/**
	 * A comparator based on text line positions.
	 */
	public static Comparator<TextLine> positionComparator = new Comparator<TextLine>() {

		@Override
		public int compare(final TextLine object1, final TextLine object2) {
			int result = 0;
			try {
				// Orders lines by their first char index ascending; on a tie, the longer text
				// comes first. Results are clamped to -1/0/1.
				result = object1.charIndexes.get(0) - object2.charIndexes.get(0);
			
				if (result > 0) {
					result = 1;
				} else if (result < 0) {
					result = -1;
				}
				
				if (result == 0) {
					result = object2.text.length() - object1.text.length();
					if (result > 0) {
						result = 1;
					} else if (result < 0) {
						result = -1;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
	};
    
    /**
     * A comparator based on the sort key.
     */
    public static Comparator<TextLine> keyComparator = new Comparator<TextLine>() {

        @Override
        public int compare(final TextLine object1, final TextLine object2) {
            int result = 0;
            try {
                // Compares sortKey in natural String order. A null sortKey is caught below, and
                // the pair then compares as equal.
                result = object1.sortKey.compareTo(object2.sortKey);

                if (result > 0) {
                    result = 1;
                } else if (result < 0) {
                    result = -1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }
        
    };
	
	private static final long serialVersionUID = 1L;
}
