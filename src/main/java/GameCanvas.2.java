import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class GameCanvas extends Canvas implements Runnable {
	/**
	 * Colour last passed to setColor by the cached fills. If anything else changes the Graphics
	 * colour, those fills can skip a needed setColor. It starts at 0, so a first cached fill with
	 * colour 0 never sets it.
	 */
	static private int lastColor;
	
	/**
	 * Shared scratch buffer for all four fills: x values sit at even indices and y values at odd
	 * indices, so these methods are not reentrant.
	 */
	static private int[] vertexCoords = {0,0,0,0,0,0,0,0};
	
	// Scanline fill of a triangle using 16.16 fixed-point edges; skipped when entirely off the 352x416 screen.
	private static void fillTriangle(Graphics g,int x1,int y1,int x2,int y2,int x3,int y3,int col) {
		if ((x1 < 0 && x2 < 0 && x3 < 0) || (y1 < 0 && y2 < 0 && y3 < 0) || (x1 >= 352 && x2 >= 352 && x3 >= 352) || (y1 >= 416 && y2 >= 416 && y3 >= 416))
			return;

		int[] coords = vertexCoords;
		coords[0] = x1;
		coords[1] = y1;
		coords[2] = x2;
		coords[3] = y2;		
		coords[4] = x3;
		coords[5] = y3;
		
		int minY = 2147483647;
		int maxY = 0;
		int leftEdge = 1;
		// Finds the top vertex. leftEdge holds the index of its y, and on ties the first vertex
		// wins. Both edge walks start from this vertex.
		for (int i = 1; i < 6; i += 2) {
			if (coords[i] < minY) {
				minY = coords[i];
				leftEdge = i;
			}
			if (coords[i] > maxY)
				maxY = coords[i];
		}
		int rightEdge = leftEdge;
		
		int leftCount=0;
		int leftX=0;
		int rightCount=0;
		int leftStep=0;
		int rightX=0;
		int rightStep=0;
		
		int xi=minY;
		// Rows are clipped to 416, and the colour is set only if at least one row will be drawn.
		if (xi<((maxY>416)?416:maxY))
			g.setColor(col);
		while(xi<((maxY>416)?416:maxY)) {
			// The left edge walks the vertices forward (+2, wrapping) and the right edge walks
			// backward, so the span runs from left to right only for one winding order.
			if (leftCount == 0) {
				x1 = coords[leftEdge - 1];
				leftEdge += 2;
				if (leftEdge >= 6)
					leftEdge = 1;
				// Counts the rows until the next vertex. When it is 0 (a flat edge), the next
				// outer pass moves on to the following edge.
				leftCount = coords[leftEdge] - xi;
				if (leftCount > 0)
					leftStep = (coords[leftEdge - 1] - x1 << 16) / leftCount;
				else
					leftStep = 0;
				// For an edge that ends below the screen, only the rows down to 416 are walked,
				// but the step still uses the full edge length so the slope is unchanged.
				if (coords[leftEdge] > 416)
					leftCount = 416 - xi;
				leftX = x1 << 16;
			}
			if (rightCount == 0) {
				x1 = coords[rightEdge - 1];
				rightEdge -= 2;
				if (rightEdge < 0)
					rightEdge = 5;
				rightCount = coords[rightEdge] - xi;
				if (rightCount > 0)
					rightStep = (coords[rightEdge - 1] - x1 << 16) / rightCount;
				else
					rightStep = 0;
				if (coords[rightEdge] > 416)
					rightCount = 416 - xi;
				rightX = x1 << 16;
			}
			while (leftCount > 0 && rightCount > 0) {
				g.fillRect(leftX >> 16,xi,(rightX >> 16) - (leftX >> 16) + 1,1);
				leftX += leftStep;
				rightX += rightStep;
				leftCount--;
				rightCount--;
				xi++;
			}
		}
	}

	// Scanline fill of a quadrilateral using 16.16 fixed-point edges; skipped when entirely off the 352x416 screen.
	private static void fillQuad(Graphics g,int x1,int y1,int x2,int y2,int x3,int y3,int x4,int y4,int col) {
		if ((x1 < 0 && x2 < 0 && x3 < 0 && x4 < 0) || (y1 < 0 && y2 < 0 && y3 < 0 && y4 < 0) || (x1 >= 352 && x2 >= 352 && x3 >= 352 && x4 >= 352) || (y1 >= 416 && y2 >= 416 && y3 >= 416 && y4 >= 416))
			return;

		int[] coords = vertexCoords;
		coords[0] = x1;
		coords[1] = y1;
		coords[2] = x2;
		coords[3] = y2;
		coords[4] = x3;
		coords[5] = y3;
		coords[6] = x4;
		coords[7] = y4;
		
		int minY = 2147483647;
		int maxY = 0;
		int leftEdge = 1;
		for (int i = 1; i < 8; i += 2) {
			if (coords[i] < minY) {
				minY = coords[i];
				leftEdge = i;
			}
			if (coords[i] > maxY)
				maxY = coords[i];
		}
		int rightEdge = leftEdge;
		int leftCount=0;
		int leftX=0;
		int rightCount=0;
		int leftStep=0;
		int rightX=0;
		int rightStep=0;

		
		
		int xi=minY;
		if (xi<((maxY>416)?416:maxY))
			g.setColor(col);
		while(xi<((maxY>416)?416:maxY)) {
			if (leftCount == 0) {
				x1 = coords[leftEdge - 1];
				leftEdge += 2;
				if (leftEdge >= 8)
					leftEdge = 1;
				leftCount = coords[leftEdge] - xi;
				if (leftCount > 0)
					leftStep = (coords[leftEdge - 1] - x1 << 16) / leftCount;
				else
					leftStep = 0;
				if (coords[leftEdge] > 416)
					leftCount = 416 - xi;
				leftX = x1 << 16;
			}
			if (rightCount == 0) {
				x1 = coords[rightEdge - 1];
				rightEdge -= 2;
				if (rightEdge < 0)
					rightEdge = 7;
				rightCount = coords[rightEdge] - xi;
				if (rightCount > 0)
					rightStep = (coords[rightEdge - 1] - x1 << 16) / rightCount;
				else
					rightStep = 0;
				if (coords[rightEdge] > 416)
					rightCount = 416 - xi;
				rightX = x1 << 16;
			}
			while (leftCount > 0 && rightCount > 0) {
				g.fillRect(leftX >> 16,xi,(rightX >> 16) - (leftX >> 16) + 1,1);
				leftX += leftStep;
				rightX += rightStep;
				leftCount--;
				rightCount--;
				xi++;
			}
		}
	}

	// Coarse triangle fill: two rows per step, each span widened by two pixels per side;
	// setColor is only called when the colour differs from the last one set.
	private static void fillTriangleCachedColor(Graphics g,int x1,int y1,int x2,int y2,int x3,int y3,int col) {
		// Unlike fillTriangle, this method does no off-screen rejection.
		int[] coords = vertexCoords;
		coords[0] = x1;
		coords[1] = y1;
		coords[2] = x2;
		coords[3] = y2;
		coords[4] = x3;
		coords[5] = y3;
		
		
		int minY = 2147483647;
		int maxY = 0;
		int leftEdge = 1;
		for (int i = 1; i < 6; i += 2) {
			if (coords[i] < minY) {
				minY = coords[i];
				leftEdge = i;
			}
			if (coords[i] > maxY)
				maxY = coords[i];
		}
		int rightEdge = leftEdge;
		
		int leftCount=0;
		int leftX=0;
		int rightCount=0;
		int leftStep=0;
		int rightX=0;
		int rightStep=0;
		
		
		int xi=minY;
		if (col != lastColor && xi<((maxY>416)?416:maxY)) {
			g.setColor(col);
			lastColor = col;
		}
		while(xi<((maxY>416)?416:maxY)) {
			int l;
			if (leftCount == 0) {
				x1 = coords[leftEdge - 1];
				leftEdge += 2;
				if (leftEdge >= 6)
					leftEdge = 1;
				l = coords[leftEdge] - xi;
				if (l > 0)
					leftStep = (coords[leftEdge - 1] - x1 << 16) / l;
				else
					leftStep = 0;
				if (coords[leftEdge] > 416)
					l = 416 - xi;
				leftX = x1 << 16;
				// Moving the start by one row's step makes the two-row band cover the leftmost x
				// of both rows.
				if (leftStep < 0)
					leftX += leftStep;
				// The step is doubled and the count rounded up because each span covers two rows.
				// For example, l=5 gives 3 spans.
				leftStep*=2;
				leftCount = l+1>>1;
			}
			if (rightCount == 0) {
				x1 = coords[rightEdge - 1];
				rightEdge -= 2;
				if (rightEdge < 0)
					rightEdge = 5;
				l = coords[rightEdge] - xi;
				if (l > 0)
					rightStep = (coords[rightEdge - 1] - x1 << 16) / l;
				else
					rightStep = 0;
				if (coords[rightEdge] > 416)
					l = 416 - xi;
				rightX = x1 << 16;
				if (rightStep > 0)
					rightX += rightStep;
				rightStep*=2;
				rightCount = l+1>>1;
			}
			while (leftCount > 0 && rightCount > 0) {
				// Each span is 2 rows tall and widened by 2 pixels on each side, which hides gaps
				// between adjacent coarse polygons.
				g.fillRect((leftX >> 16)-2,xi,(rightX >> 16) - (leftX >> 16) + 4,2);
				leftX += leftStep;
				rightX += rightStep;
				leftCount--;
				rightCount--;
				xi+=2;
			}
		}
	}

	// Coarse quadrilateral fill: two rows per step, each span widened by two pixels per side;
	// setColor is only called when the colour differs from the last one set.
	private static void fillQuadCachedColor(Graphics g,int x1,int y1,int x2,int y2,int x3,int y3,int x4,int y4,int col) {
		int[] coords = vertexCoords;
		coords[0] = x1;
		coords[1] = y1;
		coords[2] = x2;
		coords[3] = y2;
		coords[4] = x3;
		coords[5] = y3;
		coords[6] = x4;
		coords[7] = y4;

		
		int minY = 2147483647;
		int maxY = 0;
		int leftEdge = 1;
		for (int i = 1; i < 8; i += 2) {
			if (coords[i] < minY) {
				minY = coords[i];
				leftEdge = i;
			}
			if (coords[i] > maxY)
				maxY = coords[i];
		}
		int rightEdge = leftEdge;
		int leftCount=0;
		int leftX=0;
		int rightCount=0;
		int leftStep=0;
		int rightX=0;
		int rightStep=0;

		
		
		int xi=minY;
		if (col != lastColor && xi<((maxY>416)?416:maxY)) {
			g.setColor(col);
			lastColor = col;
		}
		while(xi<((maxY>416)?416:maxY)) {
			int l;
			if (leftCount == 0) {
				x1 = coords[leftEdge - 1];
				leftEdge += 2;
				if (leftEdge >= 8)
					leftEdge = 1;
				l = coords[leftEdge] - xi;
				if (l > 0)
					leftStep = (coords[leftEdge - 1] - x1 << 16) / l;
				else
					leftStep = 0;
				if (coords[leftEdge] > 416)
					l = 416 - xi;
				leftX = x1 << 16;
				if (leftStep < 0)
					leftX += leftStep;
				leftStep*=2;
				leftCount = l+1>>1;
			}
			if (rightCount == 0) {
				x1 = coords[rightEdge - 1];
				rightEdge -= 2;
				if (rightEdge < 0)
					rightEdge = 7;
				l = coords[rightEdge] - xi;
				if (l > 0)
					rightStep = (coords[rightEdge - 1] - x1 << 16) / l;
				else
					rightStep = 0;
				if (coords[rightEdge] > 416)
					l = 416 - xi;
				rightX = x1 << 16;
				if (rightStep > 0)
					rightX += rightStep;
				rightStep*=2;
				rightCount = l+1>>1;
			}
			while (leftCount > 0 && rightCount > 0) {
				g.fillRect((leftX >> 16)-2,xi,(rightX >> 16) - (leftX >> 16) + 4,2);
				leftX += leftStep;
				rightX += rightStep;
				leftCount--;
				rightCount--;
				xi+=2;
			}
		}
	}	
}
