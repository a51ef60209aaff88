/*
 * Renders a bar chart into the image field inherited from ImageMaker. Callers set the caption,
 * footnote, legend, sizes and data, then call createImage. setData with a flat array selects
 * simple bars (type 1), and with a nested array stacked bars (type 2); both derive valueStep so
 * the y axis covers the largest bar. createImage draws the axes and computes tick positions once,
 * then hands them to the label, bar and legend drawers, which all share the graphics field and the
 * color array cycled by colorIndex.
 */
package com.normenix.bean;

import com.normenix.util.ColorSchemer;
import com.normenix.util.ImageMaker;
import com.normenix.util.Reloadable;
import com.normenix.util.log.Log;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class ReportChart extends ImageMaker implements ColorSchemer {

	private Line2D.Double	xAxis;
	private Line2D.Double	yAxis;
	private Graphics2D		graphics;

	private String[]		categories;
	private String[]		legend;
	/**
	 * For type 1 this is one row holding a value per category; for type 2 it is one row per
	 * category holding a value per stacked segment.
	 */
	private int[][]			data;

	/**
	 * Stays 0 until setData runs; with 0, drawBars draws no bars and createImage adds no footnote.
	 */
	private int				chartType;
	/**
	 * Value covered by one y tick interval, used both for the axis labels and for converting
	 * values to bar heights.
	 */
	private int				valueStep;
	/**
	 * Number of ticks on each axis, one more than the number of categories.
	 */
	private int				categoryCount;
	private int				totalWidth;
	private int				chartWidth;
	private int				chartHeight;
	private String			caption;
	private String			footnote;

	private static final int		ALIGN_CENTER        = 0;
	private static final int		ALIGN_MIDDLE_LEFT   = 1;
	private static final int		ALIGN_MIDDLE_RIGHT  = 2;
	private static final int		ALIGN_TOP_CENTER    = 3;
	private static final int		ALIGN_BOTTOM_CENTER = 4;
	private static final int		Y_AXIS_TYPE         = 5;
	private static final int		X_AXIS_TYPE         = 6;

	private static final int		DEFAULT_WIDTH       = 840;
	private static final int		DEFAULT_HEIGHT      = 540;

	private static final int		DEFAULT_PLOT_HEIGHT = DEFAULT_HEIGHT - 0;
	private static final int		MARGIN_LEFT         = 40;
	private static final int		MARGIN_BOTTOM       = 40;
	private static final int		TICK_LENGTH         = 5;
	private static final int		TICK_LENGTH_MINOR   = 5;

	private static final int		LEGEND_BOX_HEIGHT   = 15;
	private static final int		LEGEND_GAP          = 10;
	private static final int		LEGEND_BOX_WIDTH    = 30;

	private static final BasicStroke STROKE         = new BasicStroke(2f);

	public ReportChart() {
	}

	/**
	 * setLegend and setData must be called first, since the legend length and the tick counts are
	 * read here without null checks.
	 */
	public void createImage() throws Exception {

		// The plot area is square: with no height set, both sides use DEFAULT_HEIGHT (540);
		// otherwise the width is taken from the given height.
		if (chartHeight == 0) {
			chartWidth  = DEFAULT_HEIGHT;
			chartHeight = DEFAULT_HEIGHT;
		}
		else
			chartWidth = chartHeight;

		int imageWidth = totalWidth > 0 ? totalWidth : DEFAULT_WIDTH;
		// The image height fits the legend; for example, 4 entries give 4*(15+10)+80 = 180, which
		// is then raised to chartHeight, so a 540 plot wins.
		int imageHeight = legend.length * (LEGEND_BOX_HEIGHT + LEGEND_GAP) + 80;
		imageHeight = imageHeight > chartHeight ? imageHeight : chartHeight;

		image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
		graphics = image.createGraphics();

		graphics.setColor(Color.white);
		graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
		graphics.setColor(Color.black);

		// With a 540 plot, both axes span 40 to 500 px; the y axis runs from the top margin down
		// to where it meets the x axis.
		xAxis = new Line2D.Double(MARGIN_LEFT, chartHeight - MARGIN_BOTTOM, chartWidth - MARGIN_LEFT, chartHeight - MARGIN_BOTTOM);
		yAxis = new Line2D.Double(MARGIN_LEFT, MARGIN_LEFT, MARGIN_LEFT, chartHeight - MARGIN_BOTTOM);
		drawAxes(categoryCount);

		// The x ticks use zero length, so they only record positions. In both arrays index 0 is
		// the first point of its axis, so the y ticks run top to bottom.
		double[] yAxisTicks = computeTicks(categoryCount, Y_AXIS_TYPE, TICK_LENGTH);
		double[] xAxisTicks = computeTicks(categoryCount, X_AXIS_TYPE, 0);

		drawText(chartWidth / 2, 15, caption, ALIGN_CENTER, Color.black, 4);
		drawYLabels(yAxisTicks);
		drawBars(xAxisTicks, yAxisTicks);
		// The legend starts 20 px right of the last x tick, level with the top of the y axis.
		drawLegend(xAxisTicks[xAxisTicks.length - 1] + 20., yAxisTicks[0]);

		// Only simple bar charts get the footnote, suffixed with the total of all values and
		// placed just below the x axis.
		if (chartType == 1 && footnote != null) {
			int total = 0;
			for (int i=0; i<data.length; i++)
				for (int j=0; j<data[i].length; j++)
					total += data[i][j];

			StringBuffer buf = new StringBuffer(footnote)
				.append(':').append(' ')
				.append(total);
			drawText( chartWidth / 2, yAxisTicks[yAxisTicks.length - 1] + 5, buf.toString(), ALIGN_BOTTOM_CENTER, Color.black, 2);
		}

		graphics.dispose();

		// When Reloadable.reloadEnabled is set, each rendered chart increments the static
		// Project.stage counter.
		if(Reloadable.reloadEnabled)
			Project.stage++;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void setFootnote(String footnote) {
		this.footnote = footnote;
	}

	public void setLegend(String[] legend) {
		this.legend = legend;
	}

	public void setTotalWidth(int totalWidth) {
		this.totalWidth = totalWidth;
	}

	public void setTotalHeight(int totalHeight) {
		this.chartHeight = totalHeight;
	}

	/**
	 * Example: 3 categories with a maximum of 10 give categoryCount 4 and valueStep 10/3+1 = 4, so
	 * the axis tops out at 12. The +1 keeps the step at least 1. An empty categories array divides
	 * by zero and throws ArithmeticException, and data needs at least one entry per category.
	 */
	public void setData(int[] data, String[] categories) {
		chartType = 1;
		this.data = new int[1][];
		this.data[0] = data;
		this.categories = categories;
		this.categoryCount = categories.length + 1;
		int yMax = 0;
		for (int i=0; i<categories.length; i++)
			if (data[i] > yMax)
				yMax = data[i];
		this.valueStep = yMax / (categoryCount-1) + 1;
	}

	/**
	 * Here yMax is the largest column total rather than the largest single value, so the whole
	 * stack fits under the top label.
	 */
	public void setData(int[][] data, String[] categories) {
		chartType = 2;
		this.data = data;
		this.categories = categories;
		this.categoryCount = categories.length + 1;

		int yMax = 0;
		for (int i=0; i<categories.length; i++) {
			int total = 0;
			int[] d = data[i];
			for (int j=0; j<d.length; j++)
				total += d[j];
			if (total > yMax)
				yMax = total;
		}
		this.valueStep = yMax / (categoryCount-1) + 1;
	}

	/**
	 * Each bar starts at its tick and is 70% of the tick spacing wide. yRate converts values to
	 * pixels; with a 540 plot and 4 ticks the spacing is about 153 px, so one valueStep of 4 maps
	 * to about 38 px per unit.
	 */
	private void drawBars(double[] xAxisTicks, double[] yAxisTicks) {
		graphics.setColor(Color.green);

		final double yAxisBottom = yAxis.getP2().getY();
		final double barWidth = (xAxisTicks[1] - xAxisTicks[0])*.7;
		final double yRate = (yAxisTicks[1] - yAxisTicks[0]) / (double)valueStep;

		if (chartType == 1) {
			for (int row = 0; row < categories.length; row++) {
				final double x = xAxisTicks[row];
				final int value = data[0][row];
				final double barHeight = value * yRate;

				// The gradient ends at 1.5 times the axis y, below the bar, so the fill fades
				// toward white without reaching it at the bar's base.
				GradientPaint paint = new GradientPaint((float)x, (float)(yAxisBottom - barHeight), color[colorIndex(row)], (float)x, (float)(1.5*yAxisBottom), Color.white);
				graphics.setPaint(paint);
				graphics.fill(new Rectangle2D.Double(x, yAxisBottom - barHeight, barWidth, barHeight));
				drawText(x + barWidth / 2, yAxisBottom - barHeight, String.valueOf(value), ALIGN_TOP_CENTER);
			}
		}
		else if (chartType == 2) {
			for (int row = 0; row < categories.length; row++) {
				double bottom = yAxisBottom;
				final double x = xAxisTicks[row];
				int[] d = data[row];
				for (int i=0; i<d.length; i++) {
					int value = d[i];
					double barHeight = value * yRate;
					// Colour follows the segment index, not the column, so the same segment has
					// the same colour in every stacked column.
					graphics.setColor(color[colorIndex(i)]);
					// Moving bottom up before filling stacks each segment on top of the previous
					// one. A zero value fills nothing and gets no label.
					bottom -= barHeight;
					graphics.fill(new Rectangle2D.Double(x, bottom, barWidth, barHeight));
					if (value != 0)
						drawText(x + barWidth / 2, bottom + barHeight / 2, String.valueOf(value), ALIGN_CENTER, Color.white);
				}
				// Category names are written under the axis only for stacked charts.
				drawText(x + barWidth / 2, yAxisBottom + 5, categories[row], ALIGN_BOTTOM_CENTER);
			}
		}
	}

	private void drawLegend(double x, double y) {
		// Stepping back one row first lets the loop's increment land the first box exactly on the
		// given y.
		y -= LEGEND_BOX_HEIGHT + LEGEND_GAP;
		for(int i=0; i<this.legend.length; i++) {
			// Stacked charts list the legend in reverse, so the top entry matches the top segment,
			// which has the highest index. The legend length must not exceed the colour rows it
			// describes.
			int row = chartType == 1 ? i : this.legend.length - i - 1;
			graphics.setColor(color[colorIndex(row)]);
			y += LEGEND_BOX_HEIGHT + LEGEND_GAP;
			graphics.fill(new Rectangle2D.Double(x, y, LEGEND_BOX_WIDTH, LEGEND_BOX_HEIGHT));
			drawText(x + LEGEND_BOX_WIDTH + 5, y + LEGEND_BOX_HEIGHT / 2, legend[row], ALIGN_MIDDLE_LEFT, Color.black, 2);
		}
	}

	private void drawYLabels(double[] yAxisTicks) {
		int value = -valueStep;
		for (int i = 0; i < categoryCount; i++) {
			value += valueStep;
			// Labels 0, step, 2*step and so on are placed from the last tick upward, because the
			// tick array runs top to bottom.
			drawText(xAxis.getP1().getX() - TICK_LENGTH, yAxisTicks[categoryCount - i - 1], "" + value, ALIGN_MIDDLE_RIGHT);
		}
	}

	/* Draw tick marks on axes. */
	private double[] computeTicks(int n, int type, int tickLength) {

		double[] ticks = new double[n];

		if (type == X_AXIS_TYPE) {
			double y = xAxis.getP1().getY();
			double start = xAxis.getP1().getX();
			double delta = (xAxis.getP2().getX() - xAxis.getP1().getX()) / (double) (n - 1);
			for (int i = 0; i < n; i++) {
				double x = start + delta * i;
				ticks[i] = x;
				graphics.draw(new Line2D.Double(x, y, x, y + tickLength));
			}
		}
		else {
			if (type == Y_AXIS_TYPE) {
				double x = yAxis.getP1().getX();
				double start = yAxis.getP1().getY();
				double delta = (yAxis.getP2().getY() - yAxis.getP1().getY()) / (double) (n - 1);
				for (int i = 0; i < n; i++) {
					double y = start + delta * i;
					ticks[i] = y;
					graphics.draw(new Line2D.Double(x - tickLength, y, x, y));
				}
			}
		}

		return ticks;
	}

	private void drawAxes(int n) {
		graphics.draw(xAxis);
		graphics.draw(yAxis);
		double x = xAxis.getP1().getX();
		double x2 = xAxis.getP2().getX();
		double y = yAxis.getP1().getY();
		// Besides the two axes, this closes the frame with a right edge and a top edge.
		graphics.draw(new Line2D.Double(x2, y, x2, yAxis.getP2().getY()));
		graphics.draw(new Line2D.Double(x, y, x2, y));
	}

	private void drawText(double x, double y, String s, int alignment) {
		drawText(x, y, s, alignment, Color.black);
	}

	private void drawText(double x, double y, String s, int alignment, Color c) {
		drawText(x, y, s, alignment, c, 0);
	}

	/* keep track of old font in case the current font is changed */
	private void drawText(double x, double y, String s, int alignment, Color c, int fontSizeDiff) {
		Font oldFont = graphics.getFont();
		Font font = oldFont.deriveFont(Font.BOLD, oldFont.getSize() + fontSizeDiff);
		graphics.setFont(font);
		FontMetrics fm = graphics.getFontMetrics();
		int textHeight = fm.getAscent();
		int textWidth = fm.stringWidth(s);
		/* estimate the text size when the font metrics report no ascent */
		if (textHeight == 0) {
			Log.error(new StringBuffer("Font metrics unknown: height ")
				.append(textHeight)
				.append(", width ").append(textWidth).toString());
			// Fallback estimate: a 12-point font gives height 13 and a width of 13 * length / 2.
			textHeight = 1+font.getSize();
			textWidth = (textHeight * s.length())/2;
		}

		// Centring shifts the baseline down by half the ascent, so the glyphs sit vertically
		// around y.
		if (alignment == ALIGN_CENTER) {
			x -= textWidth / 2;
			y += textHeight / 2;
		}
		else { 
			// The top of the text sits at y, so the text hangs below the anchor.
			if (alignment == ALIGN_BOTTOM_CENTER) {
				x -= textWidth / 2;
				y += textHeight;
			}
			else {
				// The baseline sits half an ascent above y, so the text mostly sits above the
				// anchor; bar values use this to sit on top of their bars.
				if (alignment == ALIGN_TOP_CENTER) {
					x -= textWidth / 2;
					y -= textHeight / 2;
				}
				else {
					if (alignment == ALIGN_MIDDLE_LEFT)
						y += textHeight / 2;
					else {
						if (alignment == ALIGN_MIDDLE_RIGHT) {
							x -= textWidth;
							y += textHeight / 2;
						}
					}
				}
			}
		}

		graphics.setColor(c);
		graphics.drawString(s, (float) x, (float) y);
		graphics.setFont(oldFont);
	}

	/**
	 * Wraps row into the colour array like a modulo for non-negative rows; for example, row 7 with
	 * 5 colours gives 2.
	 */
	private int colorIndex(int row) {
		while (row >= color.length)
			row -= color.length;
		return row;
	}

// XOR each character with a repeating five-value key; the first character is always read
private static String xorDecode(String s) {
    char[] chars = s.toCharArray();
    int len = chars.length;
    boolean first = true;
    for (int i = 0; first || i < len; i++) {
        first = false;
        chars[i] = (char)(chars[i] ^ mask(i));
    }
    return new String(chars);
}

private static int mask(int i) {
    int key = 0;
    switch (i % 5) {
        case 0: key = 57; break;
        case 1: key = 4; break;
        case 2: key = 39; break;
        case 3: key = 83; break;
        case 4: key = 26; break;
    }
    return key;
}

}
