// Stand-in for the Baidu Map SDK 3.x GeoCodeResult (address to point; the app never asks for one).
package com.baidu.mapapi.search.geocode;

/**
 * Empty, unlike Baidu's GeoCodeResult, which carries a location and an address.
 */
public class GeoCodeResult {
}
