// Stand-in for the Baidu location SDK's request options (com.baidu.location.LocationClientOption):
// the app only hands them from LocationService back to LocationService; the stand-in device has
// nothing to tune.
package com.baidu.location;

public class LocationClientOption {
}
