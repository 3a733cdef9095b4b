package jp.co.daldaro.AnKShogi;

/**
 * OpenGL texture id with its S and T wrap settings.
 */
public class TextureInfo {
	public int textureId;

	public int wrapS;

	public int wrapT;
}
