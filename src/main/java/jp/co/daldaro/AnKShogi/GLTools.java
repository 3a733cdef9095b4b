/*
 * Java-side helpers for an OpenGL ES 1.x renderer, with the texture work delegated to native
 * methods from the GLTools library. loadTexture and loadTextureSized decode a drawable resource
 * into an ARGB int array and pass it to native upload code. Each returns a TextureInfo whose width
 * and height drawQuad later divides pixel rectangles by to get texture coordinates. The file also
 * holds a few pure math helpers used for animation: radian conversion, eased interpolation and
 * power-of-two rounding.
 */
package jp.co.daldaro.AnKShogi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GLTools
{
	/**
	 * The native library loads once, at class initialization; if it cannot be found,
	 * initialization fails with UnsatisfiedLinkError and no method of the class is reachable.
	 */
	static
	{
		System.loadLibrary( "GLTools" );
	}
	/**
	 * Radians to degrees, for example 1.5707964 gives about 90.
	 */
	public static float toDegrees(float a)
	{
		return (a*180.f/3.1415927f);
	}
	public native static int genTexture();
	private native static int LoadTextureWithMemory( int[] pixels, int width, int height );
	public native static void setTextureWithMemory( int TexId, int pixels[], int width, int height );
	
	/**
	 * endTime must be nonzero, and currentTime is not clamped to it. For from 10, to 20, endTime
	 * 100, currentTime 50: linear gives 15; cos gives 10 * (1 - cos(pi/4)) + 10, about 12.93,
	 * starting slow; sin gives 10 * sin(pi/4) + 10, about 17.07, ending slow.
	 */
	public static float interpolate( float from, float to, long endTime, long currentTime, int type )
	{
		float ret;
		switch( type )
		{
		// Linear ( Y = aX )
		case 0:
			ret = (to - from) * (float)(currentTime) / (float)(endTime);
			break;
		
		// Cos ( Y = a * ( 1 - cos(X) ) )
		case 1:
			ret = (to - from) * ( 1.0f - (float)Math.cos( currentTime * 1.5707964f / endTime ) );
			break;
		
		// Sin ( Y = a * sin(X) )
		case 2:
			ret = (to - from) * (float)Math.sin( currentTime * 1.5707964f / endTime );
			break;
		
		// Default
		default:
			// An unknown type returns 0 rather than from, because it skips the offset added below.
			return 0.f;
		}
		
		// Each curve above yields an offset from 0, and adding from shifts it onto the range.
		ret += from;
		return	ret;
	}
	
	//Returns the smallest power of two not less than the provided value
	static int nextPowerOfTwo( int value )
	{
		// For value 5, powerOfTwo goes 2, 4, 8 as i goes 1, 2, 4, and the loop stops at i 8,
		// returning 8; value 4 returns 4; value 1 or less returns 1.
		int powerOfTwo = 1;
		for( int i = 1; i < value; i = i << 1 )
			powerOfTwo = i << 1;
		return powerOfTwo;
	}
	
	/**
	 * Draws the input at its own size into the top-left of a width by height ARGB_8888 bitmap, so
	 * an input larger than that is cropped.
	 */
	private static Bitmap drawToBitmap( Bitmap bitMapIn, int width, int height )
	{
		Bitmap bitmapOut = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas( bitmapOut );
		
		BitmapDrawable drawable = new BitmapDrawable( bitMapIn );
		drawable.setBounds( 0, 0, bitMapIn.getWidth(), bitMapIn.getHeight() );
		drawable.draw( canvas );
		
		return bitmapOut;
	}
	
	public static FloatBuffer toFloatBuffer( float[] a )
	{
		// A direct buffer in native byte order, 4 bytes per float, is what the GL pointer calls
		// read from.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect( 4 * a.length );
		byteBuffer.order( ByteOrder.nativeOrder() );
		FloatBuffer buffer = byteBuffer.asFloatBuffer();
		buffer.put(a);
		// Rewinding to 0 makes GL read from the first float rather than past the written data.
		buffer.position(0);
		return buffer;
	}

	/**
	 * width and height hold the power-of-two size the native upload is expected to pad to. drawQuad
	 * divides pixel offsets by them, so texture coordinates come out as a fraction of the padded
	 * size.
	 */
	public static TextureInfo loadTexture( Context context, final int resourceId )
	{	AppUtils.logInfo( "GLTools::loadTexture" );
		final TextureInfo texInfo = new TextureInfo();
		Bitmap bitmap = BitmapFactory.decodeResource( context.getResources(), resourceId );
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
	  	
		int inData[] = new int[bitmapWidth*bitmapHeight];
		bitmap.getPixels( inData, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight );
		// The native side gets the unpadded bitmap size, while the TextureInfo records the
		// power-of-two size.
		texInfo.textureId = LoadTextureWithMemory( inData, bitmapWidth, bitmapHeight );
		texInfo.width = nextPowerOfTwo( bitmapWidth );
		texInfo.height = nextPowerOfTwo( bitmapHeight );
		System.gc();
		
		return texInfo;
	}	
	
	public static TextureInfo loadTextureSized( Context context, final int textureHandle, final int resourceId )
	{
		AppUtils.logInfo( "GLTools::setTexture" );
		
		final TextureInfo texInfo = new TextureInfo();
		Bitmap	orgBitmap = BitmapFactory.decodeResource( context.getResources(), resourceId );
		// The larger side picks a square size that doubles from 32 up to a cap of 1024: a 200 by
		// 100 image gives 256, and anything over 1024 is cropped to 1024.
		int orgBitmapSize = orgBitmap.getWidth() > orgBitmap.getHeight() ? orgBitmap.getWidth() : orgBitmap.getHeight();
		int bitmapSize = 32;
		while( bitmapSize < 1024 && orgBitmapSize > bitmapSize )
		{	bitmapSize *= 2;
		}
		Bitmap	resizedBitmap = drawToBitmap( orgBitmap, bitmapSize, bitmapSize );
		
		int inData[] = new int[bitmapSize*bitmapSize];
		resizedBitmap.getPixels( inData, 0, bitmapSize, 0, 0, bitmapSize, bitmapSize );
		// Pixels go into the caller's existing texture handle instead of a new one.
		setTextureWithMemory( textureHandle, inData, bitmapSize, bitmapSize );
		texInfo.textureId = textureHandle;
		texInfo.width = bitmapSize;
		texInfo.height = bitmapSize;
		
		return	texInfo;
	}	
	
    public static void drawQuad(	GL10 gl, float x, float y, 
									float width, float height, 
									TextureInfo info, 
									int orgx, int orgy, int sizeWidth, int sizeHeight,
									float r, float g, float b, float a )
    {
    	// Offsetting every corner by -x, -y puts the point (x, y) of the quad at the current
    	// origin.
    	float[] squareCoords = { 0.0f - x, 0.0f - y, 
    							 width - x, 0.0f - y, 
    							 0.0f - x, height- y, 
    							 width - x, height- y };
    	float[] colorRGBA = { r, g, b, a, r, g, b, a, r, g, b, a, r, g, b, a };  // ナンチャッテライティング

    	// Pixel rectangles become fractions of the texture size: with info.width 256, orgx 64 and
    	// sizeWidth 32, u1 is 0.25 and u2 is 0.375.
    	float	u1 = (0.0f + orgx) / info.width;
    	float	u2 = (orgx + (float)sizeWidth) / info.width;
    	float	v = (0.0f + orgy) / info.height;
    	float   v2 = (orgy + (float)sizeHeight) / info.height;
    	float texCoords[] = { u1, v,
    						  u2, v,
    						  u1, v2,
    						  u2, v2 };

		gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, info.textureId);
        
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, toFloatBuffer(squareCoords));
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, toFloatBuffer( colorRGBA ));
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, toFloatBuffer(texCoords));
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        // The corner order is top-left, top-right, bottom-left, bottom-right, so the four-vertex
        // strip forms two triangles covering the rectangle.
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        // Only the texture-coordinate array is disabled here; the vertex and color arrays stay
        // enabled after return.
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        gl.glDisable(GL10.GL_TEXTURE_2D);        
    }
	
}
