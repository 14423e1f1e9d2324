/*
 * Streams the back camera's preview into an OpenGL external texture through one static instance
 * that lifecycle calls drive. setTexture stores the texture id and preview size. startCamera or
 * onResume then wraps the id in a SurfaceTexture and opens the camera on an AsyncTask, whose
 * onPostExecute configures and starts the preview. The frame listener only raises a flag, and
 * updateCamera later pulls the frame with updateTexImage, so it belongs on the thread owning the
 * GL context. initialize must run first, or the other static calls do nothing and getOrientation
 * returns 90.
 */
package com.telvaza.gsf.device;

import android.graphics.SurfaceTexture;
import android.graphics.SurfaceTexture.OnFrameAvailableListener;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

public class DeviceCamera {
	private static String TAG="DeviceCamera";
	private static DeviceCamera instance=null;
	private SurfaceTexture texture;
	private int textureId=0;
	private int previewWidth=0;
	private int previewHeight=0;
	private int backOrientation=0;
	private boolean frameAvailable=false;
	private CameraOpenTask openTask=null;
	
	private class CameraOpenTask extends AsyncTask<Integer, Integer, Camera>{
		private Camera camera=null;
		/**
		 * Records a stop that arrives while Camera.open is still running, so onPostExecute
		 * releases the camera instead of configuring it.
		 */
		private boolean stopRequested=false;
	    private void releaseCamera() {
	        if (camera != null) {
	    		camera.stopPreview();
	            camera.release();
	            camera = null;
	        }
	    }
		@Override
		protected Camera doInBackground(Integer... params) {
	        Camera tmpcamera=null;
	        try{
	            int camerid=params[0];
	            tmpcamera=Camera.open(camerid);
	        }catch (Exception e) {
	            e.printStackTrace();
	        }
			return tmpcamera;
		}
		/**
		 * If the camera has already arrived it is released at once; otherwise the flag defers the
		 * release to onPostExecute, and the shared lock keeps the two from interleaving.
		 */
		public void stop(){
			synchronized (this) {
			if(camera!=null)
				releaseCamera();
			else
				stopRequested=true;			
			}
		}
		@Override
		protected void onPostExecute(Camera cam) {
			synchronized (this) {
			camera=cam;
			if(stopRequested){
				releaseCamera();	
				stopRequested=false;
				return;
			}
			if(camera==null) 
				return;
	        Camera.Parameters p=camera.getParameters();
	        p.setPreviewSize(previewWidth, previewHeight);
	        p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
	        // If the device rejects these parameters, for example an unsupported focus mode, fresh
	        // parameters carrying only the preview size are tried instead.
	        try{
	        	camera.setParameters(p);
	        }catch (Exception e) {
	        	p=camera.getParameters();
		        p.setPreviewSize(previewWidth, previewHeight);
	        	camera.setParameters(p);
			}
	        camera.setDisplayOrientation(0);//do not rotate;
	        try{
		        camera.setPreviewTexture(texture);
	        }catch (IOException e) {
				Log.v(TAG,"setPreviewTexture Error");
				throw new RuntimeException(e); 
			}	        
	        try{
		        camera.startPreview();
	        }catch (Exception e) {
	        	camera.stopPreview();
			}
			}
		}
	}
	
	
	private void startWithTexture(int textureId) {
		// A zero id or non-positive size means setTexture has not supplied usable values, so no
		// camera is opened.
		if(textureId==0||previewWidth<=0||previewHeight<=0) return;
		setTextureId(textureId);
		openCamera();
	}
	private void setPreviewSize(int width, int height) {
		previewWidth = width;
		previewHeight = height;
	}
	private int findBackCameraId() {
        // Starting at 0 means camera 0 opens when no back camera exists; with several back cameras
        // the last one wins, and backOrientation matches it.
        int id=0;
	    int numCams = Camera.getNumberOfCameras();
	    for (int i = 0; i < numCams; i++) {
	      CameraInfo info = new CameraInfo();
	      Camera.getCameraInfo(i, info);
	      if (info.facing == CameraInfo.CAMERA_FACING_BACK) {
	        Log.d("GSF", "back camera ID:" + Integer.toString(i));
	        id=i;
	        backOrientation=info.orientation;
	      } else if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
		      Log.d("GSF", "front camera ID:" + Integer.toString(i));
	      } else {
	    	  Log.d("GSF", "unknown camera ID"+Integer.toString(i));
	      }
	      Log.d("GSF", "camera ID:" + Integer.toString(i)+", orientation:"+Integer.toString(info.orientation));
	    }
	    Log.d("GSF", "open camera ID:" + Integer.toString(id));
	    return id;
	}
	private void setTextureId(int id) {
		textureId=id;
	}
	private int getBackOrientation() {
		return backOrientation;
	}
	private void releaseCamera(){
		closeCamera();
		// Clearing the id makes a later startCamera return early until onResume supplies a new
		// one.
		textureId=0;
	}
	private void openCamera(){
		synchronized (this) {
		if(textureId==0) return;
		// A camera opened before and not stopped is released first.
		closeCamera();
		texture=new SurfaceTexture(textureId);
		texture.setOnFrameAvailableListener(new OnFrameAvailableListener(){
			@Override
			public void onFrameAvailable(SurfaceTexture st) {
				frameAvailable=true;
			}});
        int id=findBackCameraId();
        openTask=new CameraOpenTask();
        // Any earlier task was already stopped by closeCamera above, so replacing the reference
        // leaks no open camera.
        openTask.execute(id);       		
		}
	}
	private void closeCamera(){
		synchronized (this) {
		SurfaceTexture previewTexture=texture;
		texture=null;
		if(openTask!=null)
			openTask.stop();
		if(previewTexture!=null)
			previewTexture.release();
		}
	}
	private void updateFrame() {
		// The flag is read and cleared outside the lock; several frames arriving between calls
		// collapse into one updateTexImage.
		if(frameAvailable==false) return;
		frameAvailable=false;
		synchronized (this) {
			// A frame that came before stopCamera or onPause has no texture left to update.
			if(texture!=null)
				texture.updateTexImage();				
		}
	}
	public static int getOrientation() {
		// 90 is the value reported when initialize has not run.
		return instance!=null?instance.getBackOrientation():90;
	}
	public static void initialize(){
		instance=new DeviceCamera();
	}
	public static void onPause() {
		if(instance!=null)
			instance.releaseCamera();
	}
	public static void onResume(int textureId) {
		if(instance!=null)
			instance.startWithTexture(textureId);		
	}
	public static void setTexture(int texId,int width,int height) {
		if(instance!=null) {
			instance.setTextureId(texId);
			instance.setPreviewSize(width, height);
		}
	}
	public static void startCamera() {
		if(instance!=null)
			instance.openCamera();
	}
	public static void stopCamera() {
		if(instance!=null)
			instance.closeCamera();
	}
	public static void updateCamera() {
		if(instance!=null)
			instance.updateFrame();	
	}
}
