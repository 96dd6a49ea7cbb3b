// Stand-in for the AChartEngine chart library: how one line series is drawn.
package org.achartengine.renderer;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
}
