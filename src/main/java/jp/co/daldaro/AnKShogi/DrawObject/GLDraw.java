/*
 * Wraps a native drawing library that is loaded once, when the class is first initialised. Each
 * instance keeps the int handle returned by init and passes it as the first argument to every
 * native call. Callers create a drawable with newObject, keep the returned id, and configure it
 * through the id-based setters for position, angle, scale, z-order, visibility and image or
 * rectangle parameters. render draws everything, and release frees the native side. The
 * texture-manager statics work on a separate handle returned by TextureMgrInit.
 */
package jp.co.daldaro.AnKShogi.DrawObject;

public class GLDraw {
	/**
	 * Native handle for this drawing set; it stays 0 until the constructor has called init.
	 */
	private int handle = 0;
	private static native int init(int maxDrawItem);
	private static native void delete(int self);
	private static native void draw(int self);
	private static native void DrawObjectSetAngle(int self,int id,float angle);
	private static native void DrawObjectSetTrans(int self,int id,float tx,float ty);
	private static native void DrawObjectSetHide(int self,int id,boolean hide);
	private static native void DrawObjectSetZOrder(int self,int id,int order);
	private static native void DrawObjectSetScale(int self,int id,float sx,float sy);
	private static native int createObject(int self,int kind);
	private static native boolean deleteObject(int self,int id);
	private static native void ImageDrawObjectSetColor(int self,int id,float r,float g,float b,float a);
	private static native void ImageDrawObjectSetTexture(int self,int id,int tex,int slot);
	private static native void ImageDrawObjectSetParam(int self,int id,float width,float height,float a,float b,int tex_dx,int tex_dy,int tex_width,int tex_height);
	/**
	 * Returns its own texture-manager handle, which is then passed to TextureMgrDelete and
	 * TextureMgrSetTextureParam rather than to the GLDraw handle.
	 */
	public static native int TextureMgrInit(int num);
	public static native void TextureMgrDelete(int self);
	public static native void TextureMgrSetTextureParam(int self,int tex,int width, int height,int option);
	private static native void RectDrawObjectSetParam(int self,int id,float width,float height,float line,float round);
	private static native void RectDrawObjectSetColor(int self,int id,float r,float g,float b,float a);
	static {
		// Runs once, when the class is initialised, so every native method is bound before a
		// constructor or static call can use it.
		System.loadLibrary("GLDraw");
	}

	public GLDraw(int objnum){
		handle=init(objnum);
	}
	/**
	 * Returns the id used by every per-object setter; MoveArrow passes kind 1 and then configures
	 * the result with the image setters.
	 */
	public int newObject(int kind){
		return createObject(handle,kind);
	}
	public void release(){
		delete(handle);
	}
	public void setAngle(int id,float angle){
		DrawObjectSetAngle(handle,id,angle);
	}
	public void setScale(int id,float sx,float sy){
		DrawObjectSetScale(handle,id,sx,sy);
	}
	public void setImageColor(int id,float r,float g,float b,float a){
		ImageDrawObjectSetColor(handle,id,r,g,b,a);
	}
	public void setImageParam(int id,float width,float height,float a,float b,int tex_dx,int tex_dy,int tex_width,int tex_height){
		ImageDrawObjectSetParam(handle,id,width,height,a,b,tex_dx,tex_dy,tex_width,tex_height);
	}
	public void setZOrder(int id,int order){
		DrawObjectSetZOrder(handle,id,order);
	}
	public void setImageTexture(int id,int tex,int slot){
		ImageDrawObjectSetTexture(handle,id,tex,slot);
	}
	public void setHide(int id,boolean hide){
		DrawObjectSetHide(handle,id,hide);
	}
	public void render(){
		draw(handle);
	}
	public void setTranslation(int id,float tx,float ty){
		DrawObjectSetTrans(handle,id,tx,ty);
	}
	
	public void setRectColor(int id,float r,float g,float b,float a){
		RectDrawObjectSetColor(handle,id,r,g,b,a);
	}
	
	public boolean removeObject(int id){
		return deleteObject(handle,id);
	}
	
	/**
	 * The size argument reaches the native side as the rectangle's line parameter.
	 */
	public void setRectParam(int id,float width,float height,float size,float round){
		RectDrawObjectSetParam(handle,id,width,height,size,round);
	}
}
