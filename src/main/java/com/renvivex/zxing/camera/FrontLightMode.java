package com.renvivex.zxing.camera;

/**
 * How the torch is used while scanning: always on, switched by the ambient light, or always off.
 */
public enum FrontLightMode {

	/** Always on. */
	ON,
	/** On only when ambient light is low. */
	AUTO,
	/** Always off. */
	OFF

}
