package jp.co.daldaro.AnKShogi;

/**
 * OpenGL texture id with the texture's size (the power-of-two size that an image is padded to).
 */
public class TextureInfo {
	public int textureId;

	public int width;

	public int height;
}
