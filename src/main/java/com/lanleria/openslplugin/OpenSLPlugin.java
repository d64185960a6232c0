package com.lanleria.openslplugin;

/**
 * ogg, vorbis ライブラリを読み込むOpenSLのプラグイン
 */
public final class OpenSLPlugin {

	/**
	 * libogg, libvorbis の順に読み込む
	 */
	public OpenSLPlugin()
	{
		// ogg must load before vorbis, because libvorbis depends on libogg symbols.
		System.loadLibrary("ogg");
		System.loadLibrary("vorbis");
	}
}
