/*
 * Draws a navigation route over a store map as a custom View, showing one floor at a time.
 * updateRoute splits the route's steps into per-floor segment paths, joint dots, floor-change text
 * bubbles and per-step bounding rectangles, keyed by floor id or step sequence. updateStep and the
 * controller's current step then choose which floor is shown and which step is highlighted. onDraw
 * reads the controller's scale and rotation on every pass to keep strokes and bubbles a steady
 * size, and records each drawn bubble's bounds so getChangeFloorClickStep can map a touch back to
 * a step. updateRoute must run before anything is drawn, since it also creates the arrow animation
 * that onDraw draws.
 */
package com.weldarix.android.ui.nav.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.View;

import com.weldarix.android.R;
import com.weldarix.android.navigation.NavigationRoute;
import com.weldarix.android.navigation.NavigationRouteStep;
import com.weldarix.android.navigation.graph.Point;
import com.weldarix.android.store.StoreManager;
import com.weldarix.android.store.StoreMapStyle;
import com.weldarix.android.store.StoreRepo;
import com.weldarix.android.ui.nav.NavigationDrawableController;
import com.weldarix.android.ui.nav.animation.PathArrowAnimation;
import com.weldarix.android.utils.SystemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Built only in code, from a controller that supplies the current step, scale and rotation, and a
 * repo that supplies floor names and the store's map style.
 */
public class PathView extends View {

	/**
	 * Lower limits for the scaled widths and radii in onDraw, so zooming far in never thins a line
	 * below 2 or a dot below 1.
	 */
	private static final float MIN_DOT_STROKE_WIDTH = 1;
	private static final float MIN_DOT_RADIUS = 1;
	private static final float MIN_LINE_WIDTH = 2;
	
    /**
     * Computed once when the class loads, through SystemUtils, and shared by every instance.
     */
    private static int BUBBLE_X_TEXT_PADDING = (int) SystemUtils.getDimension(5);
    private static int BUBBLE_Y_TEXT_PADDING = (int) SystemUtils.getDimension(3);
    private static int BUBBLE_TEXT_SIZE = (int) SystemUtils.getSP(10);
    private static int BUBBLE_TEXT_Y_OFFSET = (int) SystemUtils.getDimension(18);
	
    /**
     * A Path that also keeps each moveTo and lineTo coordinate as x,y pairs, so onDraw can draw it
     * segment by segment with a per-step paint; only these two overrides record points, and order
     * holds the step sequence that decides highlighting.
     */
    private class OrderedPath extends Path {
        public int order = -1;
        private List<Float> pts;

        public OrderedPath(int order) {
            super();
            this.order = order;
            pts = new ArrayList<Float>();
        }

        public void lineTo(float x, float y) {
            super.lineTo(x, y);
            this.pts.add(x);
            this.pts.add(y);
        }

        public void moveTo(float x, float y) {
            super.moveTo(x, y);
            this.pts.add(x);
            this.pts.add(y);
        }

        /**
         * Copies the recorded pairs into a new flat array laid out as x0,y0,x1,y1 and so on.
         */
        public float[] getPoints() {
            int size = pts.size();
            float[] vals = new float[size];
            for (int i = 0; i < size; i++) {
                vals[i] = pts.get(i);
            }
            return vals;
        }
    }

    /**
     * A map point tagged with the step sequence it belongs to; changeFloorMsg is set only for
     * points that carry a floor-change bubble.
     */
    private class OrderedPoint {
        public Point point;
        public int order = -1;
        public String changeFloorMsg = null;

        public OrderedPoint(Point p, int order) {
            super();
            this.point = p;
            this.order = order;
        }
    }

    private StoreMapStyle mapStyle;

	private NavigationDrawableController controller;
	private NavigationRoute currentRoute;
	private PathArrowAnimation pathArrowAnimation;
	/**
	 * Bounding rectangle of each step, keyed by step sequence.
	 */
	private SparseArray<RectF> pathRects;
	/**
	 * Last drawn bounds of each floor-change bubble, keyed by the bubble's order; filled by onDraw
	 * and read by getChangeFloorClickStep.
	 */
	private SparseArray<RectF> changeFloorTextRects;
	private Paint stepPaint;
	private Paint currentStepPaint;
	private Paint shadowStepPaint;
	private Paint dotFillPaint;
	private Paint dotStrokePaint;
	private Paint currentDotFillPaint;
	private Paint currentDotStrokePaint;
	private Paint startPointFillPaint;
	private Paint startPointStrokePaint;
	private Paint endPointFillPaint;
	private Paint endPointStrokePaint;
    private Paint textBubbleTextPaint;
    private Paint textBubbleFillPaint;
    private Paint textBubbleArrowPaint;
	private Bitmap changeFloorBottomArrowBitmap;
	/**
	 * One entry per floor id: the list of step paths drawn on that floor.
	 */
	private Map<Long, List<OrderedPath>> floorPaths;
	private Map<Long, List<OrderedPoint>> connectingDots;
    private Map<Long, List<OrderedPoint>> textBubblePoints;
	/**
	 * One continuous path per floor through every step on it, in route order; it feeds the arrow
	 * animation and getFloorPathRect.
	 */
	private Map<Long, Path> fullPathPerFloor;
	private StoreRepo repo;
	/**
	 * Floor id currently drawn; -1 until a route is set and 0 after clear.
	 */
	private long floor = -1;
	private int changeFloorBottomArrowBitmapHalfWidth;
	private int changeFloorBottomArrowBitmapHalfHeight;
    private Paint.FontMetrics fontMetrics;
	/**
	 * The same instance is stored in pathRects for every floor-change step.
	 */
	private RectF defaultRect = new RectF(0, 0, 70, 70);
    /**
     * Reused for each bubble so onDraw does not allocate a matrix per frame.
     */
    private Matrix tempMatrix = new Matrix();

	public PathView(Context context, NavigationDrawableController navigationDrawableController,
			StoreRepo repo) {
		super(context);
		this.controller = navigationDrawableController;
		this.repo = repo;

		// mapStyle must be set before init, which reads its colors and widths into the paints;
		// those colors are not read again later.
		this.mapStyle = StoreManager.sharedInstance().getSettingsOfStore(repo).navigationUISettings.mapStyle;
		
		init();
	}

	/**
	 * Read from the controller on each call, so highlighting follows the controller's step without
	 * any call into this view.
	 */
	public int getStep() {
		return controller.getNavigationStep();
	}

	/**
	 * Allocates the collections, paints and arrow bitmap; the stroke widths set here are
	 * overwritten with scale-adjusted values on every onDraw.
	 */
	public void init() {
		floorPaths = new HashMap<Long, List<OrderedPath>>();
		connectingDots = new HashMap<Long, List<OrderedPoint>>();
        textBubblePoints = new HashMap<Long, List<OrderedPoint>>();
		fullPathPerFloor = new HashMap<Long, Path>();
		pathRects = new SparseArray<RectF>();

        stepPaint = new Paint();
        stepPaint.setColor(mapStyle.routeLineColor);
        stepPaint.setAntiAlias(true);
        stepPaint.setDither(true);
        stepPaint.setStrokeWidth(SystemUtils.getDimension(mapStyle.routeLineWidth));
        stepPaint.setStrokeJoin(Paint.Join.ROUND);
        stepPaint.setStrokeCap(Paint.Cap.ROUND);
        stepPaint.setStyle(Paint.Style.STROKE);

        currentStepPaint = new Paint();
        currentStepPaint.setColor(mapStyle.highlightedRouteLineColor);
        currentStepPaint.setAntiAlias(true);
        currentStepPaint.setDither(true);
        currentStepPaint.setStrokeWidth(SystemUtils.getDimension(mapStyle.routeLineWidth));
        currentStepPaint.setStrokeJoin(Paint.Join.ROUND);
        currentStepPaint.setStrokeCap(Paint.Cap.ROUND);
        currentStepPaint.setStyle(Paint.Style.STROKE);

        shadowStepPaint = new Paint();
        // Starts as a copy of stepPaint, then swaps in half-transparent black with a blur.
        shadowStepPaint.set(stepPaint);
        shadowStepPaint.setColor(0x80000000);
        shadowStepPaint.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));

        dotStrokePaint = new Paint();
        dotStrokePaint.setStyle(Paint.Style.STROKE);
        dotStrokePaint.setColor(mapStyle.routePointStrokeColor);
        dotStrokePaint.setStrokeWidth(SystemUtils.getDimension(mapStyle.routePointLineWidth));
        dotStrokePaint.setAntiAlias(true);

        dotFillPaint = new Paint();
        dotFillPaint.setStyle(Paint.Style.FILL);
        dotFillPaint.setColor(mapStyle.routePointFillColor);
        dotFillPaint.setAntiAlias(true);

        currentDotStrokePaint = new Paint();
        currentDotStrokePaint.setStyle(Paint.Style.STROKE);
        currentDotStrokePaint.setColor(mapStyle.highlightedRoutePointStrokeColor);
        currentDotStrokePaint.setStrokeWidth(SystemUtils.getDimension(mapStyle.highlightedRoutePointLineWidth));
        currentDotStrokePaint.setAntiAlias(true);

        currentDotFillPaint = new Paint();
        currentDotFillPaint.setStyle(Paint.Style.FILL);
        currentDotFillPaint.setColor(mapStyle.highlightedRoutePointFillColor);
        currentDotFillPaint.setAntiAlias(true);

        startPointStrokePaint = new Paint();
        startPointStrokePaint.setStyle(Paint.Style.STROKE);
        startPointStrokePaint.setColor(mapStyle.routeStartPointStrokeColor);
        startPointStrokePaint.setStrokeWidth(SystemUtils.getDimension(mapStyle.routeStartPointLineWidth));

        startPointFillPaint = new Paint();
        startPointFillPaint.setStyle(Paint.Style.FILL);
        startPointFillPaint.setColor(mapStyle.routeStartPointFillColor);

        endPointStrokePaint = new Paint();
        endPointStrokePaint.setStyle(Paint.Style.STROKE);
        endPointStrokePaint.setColor(mapStyle.routeEndPointStrokeColor);
        endPointStrokePaint.setStrokeWidth(SystemUtils.getDimension(mapStyle.routeEndPointLineWidth));

        endPointFillPaint = new Paint();
        endPointFillPaint.setStyle(Paint.Style.FILL);
        endPointFillPaint.setColor(mapStyle.routeEndPointFillColor);

        textBubbleTextPaint = new Paint();
        textBubbleTextPaint.setStyle(Paint.Style.FILL);
        textBubbleTextPaint.setColor(Color.WHITE);
        textBubbleTextPaint.setAntiAlias(true);
        textBubbleTextPaint.setTextSize(BUBBLE_TEXT_SIZE);
        textBubbleTextPaint.setTextAlign(Paint.Align.CENTER);

        textBubbleFillPaint = new Paint();
        textBubbleFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textBubbleFillPaint.setStrokeWidth(0);
        textBubbleFillPaint.setAntiAlias(true);
        textBubbleFillPaint.setColor(0x803D3D3D);

        textBubbleArrowPaint = new Paint();
        textBubbleArrowPaint.setAlpha(128);

        fontMetrics = new Paint.FontMetrics();

		// The half sizes let onDraw center the arrow bitmap horizontally under a bubble.
		changeFloorBottomArrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.nl_change_floor_arrow);
		changeFloorBottomArrowBitmapHalfWidth = changeFloorBottomArrowBitmap.getWidth() / 2;
		changeFloorBottomArrowBitmapHalfHeight = changeFloorBottomArrowBitmap.getHeight() / 2;

        changeFloorTextRects = new SparseArray<RectF>();
	}

	/**
	 * Rebuilds every per-floor and per-step structure from the route, drops all earlier state,
	 * then restarts the arrow animation on the start floor and redraws.
	 */
	public void updateRoute(NavigationRoute currentRoute) {
		this.currentRoute = currentRoute;
		floorPaths.clear();
		connectingDots.clear();
		fullPathPerFloor.clear();
		textBubblePoints.clear();
		changeFloorTextRects.clear();
		pathRects.clear();

		// The first floor shown is the one the route starts on.
		this.floor = currentRoute.startPoint.z;
		RectF rect;
		float left, top, right, bottom;

		for (NavigationRouteStep step : this.currentRoute.steps) {
			long floorId = step.getFloorId();
			// A step whose getFloorId is 0 is handled as a floor change, using the z values of its
			// start and end points as the two floors.
			if (floorId != 0) {
				Path fullFloorPath = fullPathPerFloor.get(floorId);
				if (fullFloorPath == null) {
					fullFloorPath = new Path();
					fullPathPerFloor.put(floorId, fullFloorPath);
				}
				OrderedPath path = new OrderedPath(step.sequence);
				// Bounds start at the extremes, so the first point sets all four sides.
				left = Float.MAX_VALUE;
				top = Float.MAX_VALUE;
				right = -Float.MAX_VALUE;
				bottom = -Float.MAX_VALUE;
				
				// Each point goes both to the step's own path and to its floor's continuous path,
				// so on one floor the last point of a step joins the first point of the next step
				// there.
				for (Point p : step.points) {
					if (path.isEmpty()) {
						path.moveTo(p.x, p.y);
					} else {
						path.lineTo(p.x, p.y);
					}
					if (fullFloorPath.isEmpty()) {
						fullFloorPath.moveTo(p.x, p.y);
					} else {
						fullFloorPath.lineTo(p.x, p.y);
					}
					
					left = Math.min(left, p.x);
					top = Math.min(top, p.y);
		            right = Math.max(right, p.x);
		            bottom = Math.max(bottom, p.y);
				}

				// A straight vertical or horizontal step would give a zero-width or zero-height
				// rect; for example, points at x=10 with y from 0 to 50 give left 9 and right 11.
				if (left == right) {
					left -= 1.0;
					right += 1.0;
				}
				if (top == bottom) {
					top -= 1.0;
					bottom += 1.0;
				}
				rect = new RectF(left, top, right, bottom);
				// SparseArray.append is fastest when keys arrive in increasing order and behaves
				// like put otherwise.
				pathRects.append(step.sequence, rect);

				List<OrderedPath> paths = floorPaths.get(floorId);
				if (paths == null) {
					paths = new ArrayList<OrderedPath>();
					floorPaths.put(floorId, paths);
				}
				paths.add(path);

				List<OrderedPoint> points = connectingDots.get(floorId);
				if (points == null) {
					points = new ArrayList<OrderedPoint>();
					connectingDots.put(floorId, points);
				}
                // A dot marks the end of each step, except at the route's end point, which gets
                // its own end marker in onDraw.
                if (!step.endPoint.equals(currentRoute.endPoint)) {
                    points.add(new OrderedPoint(step.endPoint, step.sequence));
                }
			} else {
                // Both ends of a floor change get a dot on their own floor's list; the test below
                // checks the step's end point for both of them.
                for (Point p : new Point[]{step.startPoint, step.endPoint}) {
                    List<OrderedPoint> points = connectingDots.get(p.z);
                    if (points == null) {
                        points = new ArrayList<OrderedPoint>();
                        connectingDots.put(p.z, points);
                    }
                    if (!step.endPoint.equals(currentRoute.endPoint)) {
                        points.add(new OrderedPoint(p, step.sequence));
                    }
                }

                List<OrderedPoint> changingPoints = textBubblePoints.get(step.startPoint.z);
                if (changingPoints == null) {
                    changingPoints = new ArrayList<OrderedPoint>();
                    textBubblePoints.put(step.startPoint.z, changingPoints);
                }
                // For a change at step 4 from floor A to floor B, floor A gets a "To B" bubble
                // with order 5 and floor B a "From A" bubble with order 4, so tapping the first
                // bubble yields the step that follows on the new floor.
                OrderedPoint changingPointStart = new OrderedPoint(step.startPoint, step.sequence + 1);
                changingPointStart.changeFloorMsg = "To " + repo.getFloorById(step.endPoint.z).name;
                changingPoints.add(changingPointStart);

                changingPoints = textBubblePoints.get(step.endPoint.z);
                if (changingPoints == null) {
                    changingPoints = new ArrayList<OrderedPoint>();
                    textBubblePoints.put(step.endPoint.z, changingPoints);
                }
                OrderedPoint changingPointEnd = new OrderedPoint(step.endPoint, step.sequence);
                changingPointEnd.changeFloorMsg = "From " + repo.getFloorById(step.startPoint.z).name;
                changingPoints.add(changingPointEnd);

				// Floor-change steps have no drawn line of their own, so they get the fixed
				// default rectangle.
				pathRects.append(step.sequence, defaultRect);
			}
		}
		restartArrowAnimation();
		invalidate();
	}

	/**
	 * Builds a new animation each call, on the continuous path of the floor now shown.
	 */
	private void restartArrowAnimation() {
		Path path = fullPathPerFloor.get(floor);
		pathArrowAnimation = new PathArrowAnimation(this.getContext(), this, path, controller);
		pathArrowAnimation.start();
	}

	private void stopArrowAnimation() {
		if (pathArrowAnimation != null) {
			pathArrowAnimation.stop();
		}
	}

	/**
	 * Writes the bounds into the caller's rect and leaves it unchanged when the floor has no path.
	 */
	public void getFloorPathRect(RectF floorPathRect, long floorId) {
		Path floorPath = fullPathPerFloor.get(floorId);
		if (floorPath != null) {
			floorPath.computeBounds(floorPathRect, false);
		}
	}

	/**
	 * Highlights direction for the new step in navigation drawable.
	 */
	public void updateStep() {
		// The floor shown follows the start floor of the controller's current step.
		NavigationRouteStep step = currentRoute.getStep(getStep());
		if (floor != step.startPoint.z) {
			this.floor = step.startPoint.z;
			// The other floor's bubbles are not drawn here: onDraw adds this floor's again
			changeFloorTextRects.clear();
			// Update the arrow animation
			restartArrowAnimation();
		}
		invalidate();
	}

	/**
	 * With currentRoute null, onDraw draws nothing until the next updateRoute.
	 */
	public void clear() {
		currentRoute = null;
		floorPaths.clear();
		connectingDots.clear();
		floor = 0;
		stopArrowAnimation();
		invalidate();
	}

	/**
	 * Returns null for a sequence that no step of the route used.
	 */
	public RectF getPathRect(int i) {
		return pathRects.get(i);
	}

	public boolean isEmpty() {
		return floorPaths.isEmpty();
	}

    /**
     * Scans the bubble rects drawn since the last floor switch and returns the first one whose
     * bounds contain the point, or -1 when none does.
     */
    public int getChangeFloorClickStep(float touchX, float touchY) {
        for (int i = 0; i < changeFloorTextRects.size(); i++) {
            int key = changeFloorTextRects.keyAt(i);
            RectF rect = changeFloorTextRects.get(key);
            if (rect != null && rect.contains(touchX, touchY)) {
                return key;
            }
        }
        return -1;
    }
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Each value is a style size divided by the current scale and floored at a minimum; for
		// example, a size of 6 at scale 4 gives 1.5, which the floor of 2 raises to 2.
		float lw, hrlw, rpr, hrpr, rpslw, hrpslw;
		if (currentRoute != null) {
			float currentScale = controller.getCurrentScaleLevel();

			lw = Math.max(MIN_LINE_WIDTH, SystemUtils.getDimension(mapStyle.routeLineWidth) / currentScale);
			hrlw = Math.max(MIN_LINE_WIDTH, SystemUtils.getDimension(mapStyle.highlightedRouteLineWidth) / currentScale);
			rpr = Math.max(MIN_DOT_RADIUS, SystemUtils.getDimension(mapStyle.routePointRadius) / currentScale);
			hrpr = Math.max(MIN_DOT_RADIUS, SystemUtils.getDimension(mapStyle.highlightedRoutePointRadius) / currentScale);
			rpslw = Math.max(MIN_DOT_STROKE_WIDTH, SystemUtils.getDimension(mapStyle.routePointLineWidth) / currentScale);
			hrpslw = Math.max(MIN_DOT_STROKE_WIDTH, SystemUtils.getDimension(mapStyle.highlightedRoutePointLineWidth) / currentScale);

			this.stepPaint.setStrokeWidth(lw);
            this.currentStepPaint.setStrokeWidth(hrlw);
            this.shadowStepPaint.setStrokeWidth(lw);

			// Only the floor in this.floor is drawn; paths of other floors stay in the map.
			List<OrderedPath> paths = floorPaths.get(floor);
			if (paths != null) {
				for (OrderedPath path : paths) {
					float[] pts = path.getPoints();

					int i = 0;
					// For a path of three points the array has 6 values: i=0 draws point 0 to 1,
					// i=2 draws 1 to 2, then 5 < 4 fails; a one-point path draws nothing.
					while (i + 1 < pts.length - 2) {
						float pt0 = pts[i++];
						float pt1 = pts[i++];
						float pt2 = pts[i];
						float pt3 = pts[i + 1];
						// The segment is highlighted when its path's step sequence equals the
						// controller's current step.
						canvas.drawLine(pt0, pt1, pt2, pt3, (path.order == getStep()) ? currentStepPaint : this.stepPaint);
					}
				}
			}

			this.dotStrokePaint.setStrokeWidth(rpslw);
            this.currentDotStrokePaint.setStrokeWidth(hrpslw);

			List<OrderedPoint> points = connectingDots.get(floor);
			if (points != null) {
				for (OrderedPoint p : points) {
					if (p.order == getStep()) {
						// The fill is drawn at the same radius after the stroke and covers the
						// stroke's inner half.
						canvas.drawCircle(p.point.x, p.point.y, hrpr, currentDotStrokePaint);
						canvas.drawCircle(p.point.x, p.point.y, hrpr, currentDotFillPaint);
					} else {
						canvas.drawCircle(p.point.x, p.point.y, rpr, dotStrokePaint);
						canvas.drawCircle(p.point.x, p.point.y, rpr, dotFillPaint);
					}
				}
			}

			// The dot radius and stroke variables are reused for the start marker, which is drawn
			// only on its own floor.
			rpr = Math.max(MIN_DOT_RADIUS, SystemUtils.getDimension(mapStyle.routeStartPointRadius) / currentScale);
			rpslw = Math.max(MIN_DOT_STROKE_WIDTH, SystemUtils.getDimension(mapStyle.routeStartPointLineWidth) / currentScale);
            this.startPointStrokePaint.setStrokeWidth(rpslw);
			if (currentRoute.startPoint.z == floor) {
				canvas.drawCircle(currentRoute.startPoint.x, currentRoute.startPoint.y, rpr, startPointStrokePaint);
                canvas.drawCircle(currentRoute.startPoint.x, currentRoute.startPoint.y, rpr, startPointFillPaint);
			}

			// The end marker is sized and drawn in the same way, only on the floor where the route
			// ends.
			rpr = Math.max(MIN_DOT_RADIUS, SystemUtils.getDimension(mapStyle.routeEndPointRadius) / currentScale);
			rpslw = Math.max(MIN_DOT_STROKE_WIDTH, SystemUtils.getDimension(mapStyle.routeEndPointLineWidth) / currentScale);
			this.endPointStrokePaint.setStrokeWidth(rpslw);
			
			if (currentRoute.endPoint.z == floor) {
                canvas.drawCircle(currentRoute.endPoint.x, currentRoute.endPoint.y, rpr, endPointStrokePaint);
                canvas.drawCircle(currentRoute.endPoint.x, currentRoute.endPoint.y, rpr, endPointFillPaint);
			}
			
			// Drawn after the lines and markers but before the bubbles, so bubbles stay on top of
			// the arrow.
			pathArrowAnimation.draw(canvas);

            List<OrderedPoint> textBubblePointsOnFloor = textBubblePoints.get(floor);
            if (textBubblePointsOnFloor != null) {
                float textWidth;
                float bubbleYBaseline;
                float bubbleXLeft;
                float bubbleXRight;
                float bubbleYTop;
                float bubbleYBottom;

                // Read once per frame and shared by every bubble on the floor.
                float currentRotationDegrees = controller.getCurrentRotationDegree();
                textBubbleTextPaint.getFontMetrics(this.fontMetrics);
                for (OrderedPoint p : textBubblePointsOnFloor) {
                    // Text metrics (half of the text width)
                    textWidth = textBubbleTextPaint.measureText(p.changeFloorMsg) / 2;

                    // Common metrics
                    bubbleYBaseline = p.point.y - BUBBLE_TEXT_Y_OFFSET;

                    // X's
                    bubbleXLeft = p.point.x - (BUBBLE_X_TEXT_PADDING + textWidth);
                    // For text 40 wide, textWidth is 20, so the bubble spans from x minus (padding
                    // + 20) to x plus (padding + 20).
                    bubbleXRight = p.point.x + (BUBBLE_X_TEXT_PADDING + textWidth);

                    // Y's
                    bubbleYTop = bubbleYBaseline + this.fontMetrics.top - BUBBLE_Y_TEXT_PADDING;
                    // fontMetrics.top is negative, so the top edge sits above the baseline by the
                    // font's ascent plus the padding.
                    bubbleYBottom = bubbleYBaseline + this.fontMetrics.bottom + BUBBLE_Y_TEXT_PADDING;

                    //This revert rotation and scaling on canvas
                    canvas.save();
                    // Both the rotation and the 1/scale scale pivot on the bubble's point, so that
                    // point does not move while the bubble around it is turned and resized.
                    canvas.rotate(currentRotationDegrees, p.point.x, p.point.y);
                    canvas.scale(1 / currentScale, 1 / currentScale, p.point.x, p.point.y);

                    // Bubble itself
                    RectF rectF = changeFloorTextRects.get(p.order);
                    if (rectF == null) {
                        rectF = new RectF();
                        changeFloorTextRects.put(p.order, rectF);
                    }
                    rectF.set(bubbleXLeft, bubbleYTop, bubbleXRight, bubbleYBottom);

                    // Drawn before mapRect, since mapRect overwrites rectF with transformed
                    // bounds.
                    canvas.drawRoundRect(rectF, 10, 10, textBubbleFillPaint);
                    // Store the bubble bounds in map coordinates for click detection
                    tempMatrix.reset();
                    // A rotation and a uniform scale about the same pivot commute, so this matrix
                    // equals the canvas transform set above; mapRect stores the axis-aligned
                    // bounds of the turned bubble, which are larger than the bubble when it is
                    // rotated.
                    tempMatrix.postRotate(currentRotationDegrees, p.point.x, p.point.y);
                    tempMatrix.postScale(1/currentScale, 1/currentScale, p.point.x, p.point.y);
                    tempMatrix.mapRect(rectF);

                    // Arrow
                    canvas.drawBitmap(changeFloorBottomArrowBitmap, p.point.x - changeFloorBottomArrowBitmapHalfWidth, bubbleYBaseline + SystemUtils.getDimension(1), textBubbleArrowPaint);

                    // Text
                    canvas.drawText(p.changeFloorMsg, p.point.x, bubbleYBaseline, textBubbleTextPaint);

                    // Done
                    canvas.restore();
                }
            }

			// Reached only when a route is set; with no route the view draws nothing at all.
			super.onDraw(canvas);
		}
	}
}
