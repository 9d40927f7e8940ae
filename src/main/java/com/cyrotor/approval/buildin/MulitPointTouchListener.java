/*
 * Adds drag and pinch-zoom to an ImageView by switching it to a matrix scale type and editing its
 * image matrix on each touch event. The first touch records the view's fit matrix as a baseline,
 * from which the drawn image size and the smallest allowed scale come. While dragging, the
 * horizontal offset is clamped and an optional ViewPager is told whether it may take over the
 * gesture. On release the image snaps back to the baseline if it shrank below it, and otherwise is
 * shifted so its edges stay in bounds.
 */
package com.cyrotor.approval.buildin;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

public class MulitPointTouchListener implements View.OnTouchListener{
	
	private ViewPager pager;
	public MulitPointTouchListener(){}
	public MulitPointTouchListener(ViewPager pager){
		this.pager = pager;
	}
	
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    private Matrix primitiveMatrix = new Matrix();

    private float[] oldMatrixValue = new float[9];
    private float[] matrixValue = new float[9];
    
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    private int mode = NONE;
    
    private int[] viewSize = new int[2];
    private int[] bitmapSize = new int[2];

    private PointF start = new PointF();
    private PointF last = new PointF();
    private PointF mid = new PointF();

    private float oldDist = 1f;
    
    
    @Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView image_map = (ImageView) v;
        if(!((ImageView) v).getScaleType().equals(ImageView.ScaleType.MATRIX)){
        	image_map.setScaleType(ImageView.ScaleType.MATRIX);
        	
        	// Runs only while the scale type is not yet MATRIX, so it captures the matrix used
        	// before any touch; oldMatrixValue[0] keeps its scale as the divisor for every later
        	// zoom ratio.
        	primitiveMatrix.set(image_map.getImageMatrix());
        	primitiveMatrix.getValues(oldMatrixValue);
        }
        
        if(viewSize[0] <= 0){
        	viewSize[0] = image_map.getWidth();
        	viewSize[1] = image_map.getHeight();
        	primitiveMatrix.getValues(matrixValue);
        	
        	// Assumes a centred image, so its drawn size is the view size minus twice the offset:
        	// a 1080-wide view with offset 90 gives 900. The += runs once because the array starts
        	// at zero and viewSize[0] then stays positive.
        	bitmapSize[0] += viewSize[0] - matrixValue[2] * 2;
        	bitmapSize[1] += viewSize[1] - matrixValue[5] * 2;
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            // Drags that stay in bounds rebuild the matrix from this snapshot plus the total
            // movement since start.
            savedMatrix.set(image_map.getImageMatrix());
            matrix.set(savedMatrix);
            start.set(event.getX(), event.getY());
            mode = DRAG;
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            oldDist = spacing(event);
            // A starting distance under 10 pixels is ignored, since dividing by it would make the
            // zoom jump.
            if (oldDist > 10f) {
                savedMatrix.set(matrix);
                midPoint(mid, event);
                mode = ZOOM;
            }
            break;
        case MotionEvent.ACTION_POINTER_UP:
            // Lifting either finger ends the gesture; the remaining finger does not drag until a
            // new down event.
            mode = NONE;
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mode = NONE;
            
            matrix.set(image_map.getImageMatrix());
            matrix.getValues(matrixValue);

            //如果图片比原来还小，恢复原始大小
            if(matrixValue[0] < oldMatrixValue[0]){
            	// Returning here skips the setImageMatrix and last update below, so the baseline
            	// stays applied.
            	image_map.setImageMatrix(primitiveMatrix);
            	return true;
            }
            
            //如果图片比原来大，判断是否超出边界
            float scale = matrixValue[0] / oldMatrixValue[0];
            // Zoom relative to the baseline: baseline 0.5 and current 1.0 give 2, so a 900-pixel
            // image counts as 1800.
            float imgWidth = bitmapSize[0] * scale;
            float imgHeight = bitmapSize[1] * scale;
            
            // A wider image must keep its x offset between viewSize[0] - imgWidth and 0; for a
            // 1080 view and 1800 image that is -720 to 0, so an offset of -800 gives right = 80. A
            // narrower image must stay between 0 and viewSize[0] - imgWidth. The y offset is
            // checked the same way below.
            float right = 0, top = 0;
            if(viewSize[0] < imgWidth){
            	//超右边了
            	if(viewSize[0] - imgWidth > matrixValue[2]){
            		right = viewSize[0] - imgWidth - matrixValue[2];
            	}
            	//超左边了
            	else if(0  < matrixValue[2]){
            		right = -matrixValue[2];
            	}
            }
            else{
            	float left = viewSize[0] - imgWidth;
            	//超左边了
            	if(matrixValue[2] < 0){
            		right = -matrixValue[2];
            	}
            	//超右边了
            	else if(matrixValue[2] > left) {
            		right = left - matrixValue[2];
            	}
            }
            
            if(viewSize[1] < imgHeight){
            	//超顶部了
            	if(viewSize[1] - imgHeight > matrixValue[5]){
            		top = viewSize[1] - imgHeight - matrixValue[5];
            	}
            	//超底部了
            	else if(0  < matrixValue[5]){
            		top = -matrixValue[5];
            	}
            }
            else{
            	float bottom = viewSize[1] - imgHeight;
            	//超顶部了
            	if(matrixValue[5] < 0){
            		top = -matrixValue[5];
            	}
            	//超底部了
            	else if(matrixValue[5] > bottom) {
            		top = bottom - matrixValue[5];
            	}
            }
            
            matrix.postTranslate(right, top);
            break;
        case MotionEvent.ACTION_MOVE:
        	//拖动
            if (mode == DRAG) {
            	// last holds the previous event's position, so movex and movey are per-event
            	// steps.
            	matrix.set(image_map.getImageMatrix());
            	
            	//获取当前图片大小
            	matrix.getValues(matrixValue);
            	scale = matrixValue[0] / oldMatrixValue[0];
            	imgWidth = bitmapSize[0] * scale;

            	//移动距离
            	float movex = event.getX() - last.x;
            	float movey = event.getY() - last.y;
            	//左右移动
            	System.out.println(viewSize[0] + ", " + imgWidth);
            	// When the image fits the width nothing pans sideways and the pager may intercept,
            	// so a swipe can change pages.
            	if(viewSize[0] >= imgWidth) {
            		//如果图片尺寸 小于控件宽度
            		requestDisallowInterceptTouchEvent(false);        		
            	}
            	else {
            		// Reaching either edge pins the offset there and hands the gesture to the
            		// pager; otherwise the pager is kept out. Vertical limits are only enforced on
            		// release.
            		float maxX = imgWidth - viewSize[0];
            		if(matrixValue[2] + movex < -maxX){
            			matrix.postTranslate(-maxX - matrixValue[2], movey);
            			requestDisallowInterceptTouchEvent(false);
            		}
            		else if(matrixValue[2] + movex > 0 ){
            			//左边
            			matrix.postTranslate(0 - matrixValue[2], movey);
            			requestDisallowInterceptTouchEvent(false);
            		}
            		else{
            			matrix.set(savedMatrix);
            			matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
            			requestDisallowInterceptTouchEvent(true);
         		}
            	}
            }
            //缩小放大
            else if (mode == ZOOM) {
                // Scaling restarts from savedMatrix around the midpoint taken at the second
                // finger's down; fingers moving from 200 to 300 pixels apart give 1.5.
                float newDist = spacing(event);
                if (newDist > 10f) {
                    matrix.set(savedMatrix);
                    scale = newDist / oldDist;
                    matrix.postScale(scale, scale, mid.x, mid.y);  
                }
            }
            break;
    }


        image_map.setImageMatrix(matrix);
        last.set(event.getX(), event.getY());
        return true;
    }
    
    private void requestDisallowInterceptTouchEvent(boolean b){
        if(pager != null)
        	pager.requestDisallowInterceptTouchEvent(b);
    }
    
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
    
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

}
