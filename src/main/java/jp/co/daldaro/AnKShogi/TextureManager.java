/*
 * Owns a fixed number of texture slots for a GL view and mirrors each slot's texture id and size
 * into a native texture manager created through GLDraw. The view is held weakly, so both loading
 * methods do nothing once it is gone. createTexture fills a slot and registers it; loadTexture
 * fills an empty slot the same way or reloads an image into the slot's existing texture id.
 * release frees the native manager and sets handle to 0.
 */
package jp.co.daldaro.AnKShogi;

import android.content.Context;
import android.opengl.GLSurfaceView;

import java.lang.ref.WeakReference;

import jp.co.daldaro.AnKShogi.DrawObject.GLDraw;

public class TextureManager {
	/**
	 * Draw objects pass this handle to GLDraw.setImageTexture to bind textures by slot index.
	 */
	public int handle = 0;

	private TextureInfo[] textures = null;
	private WeakReference<GLSurfaceView> view = null;

	public TextureManager(GLSurfaceView v, int cnt)
	{
		// The slot count is fixed here, so every index passed later must be within 0..cnt-1.
		this.textures = new TextureInfo[cnt];
		this.view = new WeakReference<GLSurfaceView>(v);
		this.handle = GLDraw.TextureMgrInit(cnt);
	}

	public TextureInfo get(int index)
	{
		return this.textures[index];
	}

	public void release()
	{
		GLDraw.TextureMgrDelete(this.handle);
		this.handle = 0;
	}

	public void createTexture(int index, int resid)
	{
		AppUtils.logInfo(this.toString() + "::createTexture");

		GLSurfaceView v = this.view.get();
		if(v != null) {
			Context context = v.getContext();
			// Resource id 0 means an empty generated texture with width and height 0 instead of a
			// loaded image.
			if(0 != resid) {
				this.textures[index] = GLTools.loadTexture(context, resid);
			} else {
				this.textures[index] = new TextureInfo();
				this.textures[index].textureId = GLTools.genTexture();
				this.textures[index].width = 0;
				this.textures[index].height = 0;				
			}

			GLDraw.TextureMgrSetTextureParam(this.handle,
					index,
					this.textures[index].textureId,
					this.textures[index].width,
					this.textures[index].height);

			AppUtils.logDebug("Texture load: id = " + index + " texture = " + this.textures[index].textureId + " resId = " + resid);
		}
	}

	public void loadTexture(int index, int resid)
	{
		AppUtils.logInfo(this.toString() + "::loadTexture");

		GLSurfaceView v = this.view.get();
		if(v != null) {
			Context context = v.getContext();
			if(this.textures[index] == null) {
				this.textures[index] = GLTools.loadTexture(context, resid);
				// A new texture id, so the native manager is told as in createTexture.
				GLDraw.TextureMgrSetTextureParam(this.handle, index, this.textures[index].textureId,
						this.textures[index].width, this.textures[index].height);
			} else {
				// Reuses the slot's existing texture id, so the native manager is not told again
				// here.
				this.textures[index] = GLTools.loadTextureSized(context, this.textures[index].textureId, resid);
			}
			AppUtils.logDebug("Texture load: id = " + index + " texture = " + this.textures[index].textureId + " resId = " + resid);
		}
	}
}
