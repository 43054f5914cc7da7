/*
 * Draws a joystick knob bitmap that follows the finger inside a fixed circle and turns each touch
 * into a polar report for a listener. A touch moves the knob centre, and onTouchEvent measures its
 * offset from the fixed initial centre. It pulls the knob back to the rim if it leaves the circle,
 * then reports distance as a fraction of the radius, an angle in degrees and a quadrant. Lifting
 * or cancelling snaps the knob back and reports zeros. setLocation drives the knob the reverse
 * way, from outside, without notifying the listener.
 */
package cc.makeblock.mbot.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class JoystickView extends View {

	private float centerX; //摇杆当前中心点的X坐标
	private float centerY; //摇杆当前中心点的Y坐标
	private float centerInitX;//摇杆固定不变的初始中心点的X坐标

	private float centerInitY;//摇杆固定不变的初始中心点的Y坐标
	private float radius;//固定摇杆背景圆形的半径
	/**
	 * Measured after small() halves the image, so onDraw centres the scaled bitmap on the knob
	 * centre.
	 */
	int w4Bitmap, h4Bitmap; //保存摇杆图片的宽、高
	private Paint p = new Paint();
	private static final String TAG = "JoystickView";
	private OnLocationChangedListener onLocationChangedListener;
	private Bitmap bitmap;
	private int imageRId;
	 /**
	  * Offset of the touch from the fixed centre, taken before any clamping; screen y grows
	  * downward, so quadrant 1 is below and to the right.
	  */
	 float x4NewCoordinate;
	 float y4NewCoordinate;
	 int quadrant;
	 double angle;
	 double distance;

	public JoystickView(Context context) {
		super(context);

	}

	public JoystickView(Context context,int imageRId,float centerX,float centerY,float radius) {
		super(context);
		this.imageRId=imageRId;
		this.centerInitX=centerX;
		this.centerInitY =centerY;
		this.centerX=centerX;
		this.centerY=centerY;

		this.radius=radius;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		bitmap=small(BitmapFactory.decodeResource(context.getResources(), this.imageRId, options));
		w4Bitmap = bitmap.getWidth();
		h4Bitmap = bitmap.getHeight();

	}

	private  Bitmap small(Bitmap bitmap) {
		Matrix matrix = new Matrix();
		// Example: a 200x120 image becomes 100x60.
		matrix.postScale(0.5f,0.5f); //长和宽放大缩小的比例
		Bitmap resizeBmp = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
		return resizeBmp;
	}

	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawBitmap(bitmap, centerX - w4Bitmap / 2,
				centerY - h4Bitmap / 2, p);
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {


			case MotionEvent.ACTION_DOWN:
			{
				this.centerX=event.getX();
				this.centerY=event.getY();

				// Returning false for a press outside the circle tells Android this view declines
				// the gesture, so it gets none of that gesture's later move or up events.
				if(isTouchPointAvaiable(centerX,centerY))
				{
					if(getOnLocationChangedListener()!=null)
					{
						// The last argument is the MotionEvent action. A press also goes on to send
						// a move report.
						this.getOnLocationChangedListener().onLocationChanged(0,0,0,MotionEvent.ACTION_DOWN);
					}
				}
				else
				{
					return false;
				}

				break;

			}
			case MotionEvent.ACTION_MOVE:
			{
				this.centerX=event.getX();
				this.centerY=event.getY();

				break;

			}
			case MotionEvent.ACTION_UP:
			// Recentres and returns before the polar maths, so on release the listener only ever
			// gets zeros.
			case MotionEvent.ACTION_CANCEL: {


				centerX=centerInitX;
				centerY=centerInitY;

				if(getOnLocationChangedListener()!=null)
				{
					this.getOnLocationChangedListener().onLocationChanged(0,0,0,MotionEvent.ACTION_UP);
				}
				invalidate();

				return true;
			}

		}


		// Any action not returned above reaches here, including a press inside the circle. Example
		// with radius 100: a touch 30 right and 40 below the centre gives distance 50, angle
		// atan(40/30) = 53.13 degrees, quadrant 1 and a report of 0.5.
		x4NewCoordinate=centerX-centerInitX;
		y4NewCoordinate=centerY-centerInitY;

		distance=Math.sqrt((x4NewCoordinate*x4NewCoordinate+y4NewCoordinate*y4NewCoordinate));
		if(x4NewCoordinate!=0)
		{
			// atan only yields -90..90 degrees; the clamp below uses this raw value, and the
			// quadrant checks afterwards widen it to 0..360.
			angle=Math.atan(y4NewCoordinate/x4NewCoordinate)*180/Math.PI;
		}
		else
			angle=0;




		if(!isTouchPointAvaiable(centerX,centerY))
		{
			// atan lost the left/right sign, so on the left side the rim point is mirrored through
			// the centre. Example: radius 100 and a touch 200 left of centre give atan 0, so the
			// knob goes to centerInitX - 100, and distance becomes the radius, so the report is 1.
			if(centerX<=centerInitX)
			{
				centerY=(float) (2*centerInitY-(radius*Math.sin(angle*Math.PI/180)+centerInitY));
				centerX=(float) (2*centerInitX-(radius*Math.cos(angle*Math.PI/180)+centerInitX));
			}
			else {
				centerY=(float) (radius*Math.sin(angle*Math.PI/180)+centerInitY);
				centerX=(float) (radius*Math.cos(angle*Math.PI/180)+centerInitX);
			}
			distance=radius;
		}

		if(x4NewCoordinate>0&&y4NewCoordinate>0)
			quadrant=1;
		if(x4NewCoordinate<0&&y4NewCoordinate>0)
		{
			quadrant=2;
			angle=Math.atan(y4NewCoordinate/x4NewCoordinate)*180/Math.PI+180;
		}
		if(x4NewCoordinate<0&&y4NewCoordinate<0)
		{
			quadrant=3;
			angle=Math.atan(y4NewCoordinate/x4NewCoordinate)*180/Math.PI+180;
		}
		if(x4NewCoordinate>0&&y4NewCoordinate<0)
		{
			quadrant=4;
			angle=360+Math.atan(y4NewCoordinate/x4NewCoordinate)*180/Math.PI;
		}
		// Points on an axis get fixed angles instead of the atan result, and the exact centre
		// reports distance and angle 0.
		if(x4NewCoordinate==0&&y4NewCoordinate==0)
		{
			distance=0;angle=0;
		}
		else if(x4NewCoordinate==0&&y4NewCoordinate>0)
			angle=90;
		else if(x4NewCoordinate==0&&y4NewCoordinate<0)
			angle=270;
		else if(y4NewCoordinate==0&&x4NewCoordinate>0)
			angle=0;
		else if(y4NewCoordinate==0&&x4NewCoordinate<0)
			angle=180;

		if(getOnLocationChangedListener() != null)
		{
			this.getOnLocationChangedListener().onLocationChanged(distance / radius, angle, quadrant, MotionEvent.ACTION_MOVE);
		}


		invalidate();
		return true;
	}
	/**
	 * Strict test, so a point exactly on the rim counts as outside and is clamped.
	 */
	private Boolean isTouchPointAvaiable(float centerX,float centerY)

	{
		return (centerX-centerInitX)*(centerX-centerInitX)+(centerY-centerInitY)
				*(centerY-centerInitY)<radius*radius;
	}

	public OnLocationChangedListener getOnLocationChangedListener() {
		return onLocationChangedListener;
	}

	public void setOnLocationChangedListener(OnLocationChangedListener onLocationChangedListener) {
		this.onLocationChangedListener = onLocationChangedListener;
	}

	/**
	 * Inverse of the touch maths: places the knob at percentage of the radius along angle, with
	 * the quadrant picking the signs through abs. Example: radius 100, 0.5, 135 degrees and
	 * quadrant 2 give about 35.36 left and 35.36 below the centre. Any other quadrant leaves the
	 * knob where it is.
	 */
	public void setLocation(double percentage, double angle, int quadrant)
	{
		switch (quadrant) {

			case 1: {
				this.centerX=(float) (centerInitX+radius*percentage*Math.cos(angle*Math.PI/180));
				this.centerY=(float) (centerInitY+radius*percentage*Math.sin(angle*Math.PI/180));
				break;
			}
			case 2: {
				this.centerX=(float) (centerInitX-Math.abs(radius * percentage * Math.cos(angle * Math.PI / 180)));
				this.centerY=(float) (centerInitY+Math.abs(radius * percentage * Math.sin(angle * Math.PI / 180)));
				break;
			}
			case 3: {
				this.centerX=(float) (centerInitX-Math.abs(radius * percentage * Math.cos(angle * Math.PI / 180)));
				this.centerY=(float) (centerInitY-Math.abs(radius * percentage * Math.sin(angle * Math.PI / 180)));
				break;
			}
			case 4: {
				this.centerX=(float) (centerInitX+Math.abs(radius * percentage * Math.cos(angle * Math.PI / 180)));
				this.centerY=(float) (centerInitY-Math.abs(radius * percentage * Math.sin(angle * Math.PI / 180)));
				break;
			}
			default:
				break;
		}
		invalidate();
	}

	/**
	 * Moves the fixed centre and radius and recentres the knob; the bitmap keeps its size.
	 */
	public  void setCenterXYR(float centerInitX,float centerInitY,float radius)
	{
		this.centerX=centerInitX;
		this.centerY=centerInitY;
		this.radius=radius;
		this.centerInitX=centerInitX;
		this.centerInitY=centerInitY;
		invalidate();


	}




	/**
	 * percentage runs 0..1 of the radius, and angle runs 0..360 degrees from +x toward
	 * screen-down.
	 */
	public interface OnLocationChangedListener
	{
		public void onLocationChanged(double percentage, double angle, int quadrant, int actionType);
	}
}
