// Stand-in for the Baidu Map SDK 3.x OverlayOptions: builds an Overlay.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
	abstract Overlay getOverlay();
}
