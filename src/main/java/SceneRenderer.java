/*
 * Draws an animated backdrop of shaded four-sided cells from a 9-by-6 grid of points whose depth
 * ripples over time. The static initializer fills a 256-entry sine table and the fixed x and y of
 * each point. Each paint call recomputes every depth from that table and two scroll counters,
 * projects the points by dividing by depth, fills the cells in colors chosen by the current style,
 * and then advances the counters so the next frame differs. setOffset and setStyle change the
 * projection center and palette used by later paint calls.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

final class SceneRenderer {
	private static final int ROWS = 6;
	private static final int COLS = 9;
	private static int[] sineTable = new int[256];
	/**
	 * Each point holds world x, world y, depth z, and then the projected screen x and y that paint
	 * writes each frame.
	 */
	private static int[][] points = new int[ROWS * COLS][5];
	
	private static int offsetX;
	private static int offsetY;
	private static int scrollX;
	private static int scrollY;
	private static int style;
	
	static {
		for (int i = 0; i < 256; i++) {
			// Maps a 256-step angle to degrees; index 64 reads TrigTables.sineTable at 90 degrees.
			sineTable[i] = TrigTables.sineTable[(i * 360 / 256) % 360] / 700;
		}

		for (int r = 0; r < ROWS; r++) {
			for (int c = 0; c < COLS; c++) {
				// Columns run from x -5000 to 1800 in steps of 850, and rows run from y -3000 to
				// 750 in steps of 750.
				points[r * COLS + c][0] = -5000 + c * 850;
				points[r * COLS + c][1] = -3000 + r * 750;
				points[r * COLS + c][2] = 200;  // z
			}
		}
	}

	public static void paint(Graphics g) {
		int o;
		int color = 0;
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);

		int idx = 0;
		
		for (int r = 0; r < ROWS; r++) {
			idx = r * COLS;

			for (int c = 0; c < COLS; c++) {
				// Depth is 200 plus a quarter of a sine value whose index mixes both scroll
				// counters, the grid position and two nested sine lookups; every index is masked
				// with 0xff, so it stays inside the table even after the counters overflow to
				// negative values.
				points[idx][2] = 200 + (sineTable[((scrollX >> 8) + (scrollY >> 7) + (c * 18)
						+ (sineTable[(((scrollX >> 8) + c * 13 + (r << 3)) & 0xff)]
						+ (sineTable[98 + (scrollY * 327 >> 16) + c * 11 + r * 3 + (c + r) * 8 & 0xff]))) & 0xff] >> 2);
					
				// Perspective projection: dividing by depth pulls farther points closer together,
				// and the offsets place the grid where setOffset put it.
				points[idx][3] = offsetX + points[idx][0] / points[idx][2];
				points[idx][4] = offsetY + points[idx][1] / points[idx][2];

				idx++;
			}
		}
		
		// Only the first five rows and eight columns start a cell, because each cell also uses the
		// point to its right and the point below it.
		for (int r = 0; r < ROWS - 1; r++) {
			idx = r * COLS;
			for (int c = 0; c < COLS - 1; c++) {
				// Brightness falls as depth rises; at z = 200 it is 510 - 84000 / 256 = 510 - 328
				// = 182.
				o = 255 - points[idx][2] * 420 / 256 + 255;
				
				// Style 4 has no case here, so its color comes only from the split-cell branch
				// below; colors are opaque ARGB with o placed in the chosen red, green or blue
				// bytes.
				switch (style) {
					case 0:
						color = 0xff000000 + (o << 16) + (o << 8) + o;
						if (c > 1 && c < 3 || r > 1 && r < 3) {
							color = 0xff000000 + o;
						}
						break;
					case 1:
						color = 0xff000000 + (o << 16) + (o << 8) + o;
						break;
					case 2:
						if (r > 0 && r < 4) {
							color = 0xff000000 + (o << 16) + (o << 8);
						} else {
							color = 0xff000000 + (o << 16);
						}
						break;
					case 3:
						if (c >= 1 && c <= 6) {
							color = 0xff000000 + (o << 16) + (o << 8) + o;
						} else {
							color = 0xff000000 + (o << 16);
						}
						break;
					case 5:
						color = 0xff000000 + o;
						break;
				}

				// These cells are split into an upper and a lower half with separate colors
				if ((style == 5) && (c >= 4 || r >= 3) || style == 4) {
					if (style == 4) {
						if (r < 2) {
							color = 0xff000000 + ((o >> 1) << 16) + ((o >> 1) << 8) + (o >> 1);
						} else if (r < 4) {
							color = 0xff000000 + (o << 16);
						} else {
							color = 0xff000000 + (o << 16) + (o << 8);
						}
					} else if (style == 5) {
						color = 0xff000000 + (o << 16);
					}

					// The upper half runs from the cell's top-left and top-right corners down to
					// the midpoints of its right and left edges, so the two halves together cover
					// the whole cell.
					int xs[] = new int[] { points[idx][3], points[idx + 1][3], average(points[idx + COLS + 1][3], points[idx + 1][3]),
							average(points[idx + COLS][3], points[idx][3]) };
					int ys[] = new int[] { points[idx][4], points[idx + 1][4], average(points[idx + COLS + 1][4], points[idx + 1][4]),
							average(points[idx + COLS][4], points[idx][4]) };
					dg.fillPolygon(xs, 0, ys, 0, 4, color);

					// For style 4 the lower half uses band limits one row earlier than the upper
					// half, so rows 1 and 3 get a different color in each half.
					if (style == 4) {
						if (r < 1) {
							color = 0xff000000 + ((o >> 1) << 16) + ((o >> 1) << 8) + (o >> 1);
						} else if (r < 3) {
							color = 0xff000000 + (o << 16);
						} else {
							color = 0xff000000 + (o << 16) + (o << 8);
						}
					} else if (style == 5) {
						color = 0xff000000 + (o << 16) + (o << 8) + o;
					}

					// The lower half starts at those same edge midpoints and ends at the
					// bottom-right and bottom-left corners.
					xs = new int[] { average(points[idx + COLS][3], points[idx][3]), average(points[idx + COLS + 1][3], points[idx + 1][3]),
							points[idx + COLS + 1][3], points[idx + COLS][3] };
					ys = new int[] { average(points[idx + COLS][4], points[idx][4]), average(points[idx + COLS + 1][4], points[idx + 1][4]),
							points[idx + COLS + 1][4], points[idx + COLS][4] };
					dg.fillPolygon(xs, 0, ys, 0, 4, color);
				} else {
					// An unsplit cell is one quad: top-left, top-right, bottom-right, bottom-left.
					int xs[] = new int[] { points[idx][3], points[idx + 1][3], points[idx + COLS + 1][3], points[idx + COLS][3] };
					int ys[] = new int[] { points[idx][4], points[idx + 1][4], points[idx + COLS + 1][4], points[idx + COLS][4] };
					dg.fillPolygon(xs, 0, ys, 0, 4, color);
				}

				idx++;
			}
		}

		// Style 1 overlays one eight-sided shape whose vertices are midpoints of pairs of interior
		// grid points, shaded by the depth of point 22.
		if (style == 1) {
			int sx[] = new int[] { 
					average(points[20][3], points[21][3]), average(points[12][3], points[13][3]),
					average(points[13][3], points[14][3]), average(points[23][3], points[24][3]),
					average(points[32][3], points[33][3]), average(points[40][3], points[41][3]),
					average(points[39][3], points[40][3]), average(points[29][3], points[30][3]) 
			};

			int sy[] = new int[] { 
					average(points[20][4], points[21][4]), average(points[12][4], points[13][4]),
					average(points[13][4], points[14][4]), average(points[23][4], points[24][4]),
					average(points[32][4], points[33][4]), average(points[40][4], points[41][4]),
					average(points[39][4], points[40][4]), average(points[29][4], points[30][4])
			};
			
			dg.fillPolygon(sx, 0, sy, 0, 8, shadeOf(22));			
		} else if (style == 3) {
			// Style 3 adds three triangles whose corners are grid points or midpoints, each shaded
			// by the depth of a chosen grid point.
			dg.fillTriangle(average(points[12][3], points[13][3]), average(points[12][4], points[13][4]),
					points[40][3], points[40][4], points[39][3], points[39][4], shadeOf(30));

			dg.fillTriangle(points[20][3], points[20][4], points[31][3], points[31][4], 
					points[39][3], points[39][4], shadeOf(39));

			dg.fillTriangle(points[23][3], points[23][4], points[40][3],
					points[40][4], points[30][3], points[30][4], shadeOf(40));
		}

		// Advancing the counters after drawing is what moves the depths from one frame to the
		// next.
		scrollX += 1901;
		scrollY += 1553;
	}

	public static void setOffset(int x, int y) {
		SceneRenderer.offsetX = x;
		SceneRenderer.offsetY = y;
	}

	public static void setStyle(int s) {
		style = s;
	}

	/**
	 * The arithmetic shift gives the floor of the mean, so average(3, 4) = 3 and average(-3, -4) =
	 * -4.
	 */
	private static int average(int v1, int v2) {
		return (v1 + v2) >> 1;
	}

	/**
	 * Uses the same depth-to-brightness rule as the cells, but puts the result into both the alpha
	 * and the red bytes.
	 */
	private static int shadeOf(int idx) {
		int o = 255 - points[idx][2] * 420 / 256 + 255;
		return (o << 24) + (o << 16);
	}
}
