// Stand-in for achartengine 1.1.0's point marker styles (not served by a registry); only the styles
// the app's charts use.
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE, DIAMOND
}
