// Stand-in for the AChartEngine chart library: draws the series' points joined by lines,
// scaled into the renderer's axis ranges, and answers the point nearest to the last touch.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.model.SeriesSelection;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GraphicalView extends View {
	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	private final SimpleDateFormat format;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float[] touch;

	GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String format) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
		this.format = new SimpleDateFormat(format);
	}

	private Rect area() {
		int[] m = renderer.margins;
		return new Rect(m[1], m[0], getWidth() - m[3], getHeight() - m[2]);
	}

	private float screenX(Rect area, double x) {
		return (float) (area.left + (x - renderer.xAxisMin) / (renderer.xAxisMax - renderer.xAxisMin) * area.width());
	}

	private float screenY(Rect area, double y) {
		return (float) (area.bottom - (y - renderer.yAxisMin) / (renderer.yAxisMax - renderer.yAxisMin) * area.height());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Rect area = area();
		if (renderer.applyBackgroundColor) {
			canvas.drawColor(renderer.marginsColor);
			paint.setColor(renderer.backgroundColor);
			canvas.drawRect(area, paint);
		}
		paint.setColor(renderer.axesColor);
		canvas.drawLine(area.left, area.top, area.left, area.bottom, paint);
		canvas.drawLine(area.left, area.bottom, area.right, area.bottom, paint);
		paint.setColor(renderer.labelsColor);
		paint.setTextSize(renderer.labelsTextSize);
		// Only the ends of the x axis get date labels; AChartEngine labels several ticks along the
		// axis.
		canvas.drawText(format.format(new Date((long) renderer.xAxisMin)), area.left, area.bottom + renderer.labelsTextSize, paint);
		canvas.drawText(format.format(new Date((long) renderer.xAxisMax)), area.right - paint.measureText("00/00/0000"), area.bottom + renderer.labelsTextSize, paint);
		paint.setTextSize(renderer.axisTitleTextSize);
		canvas.drawText(renderer.xTitle, area.centerX(), getHeight() - 2, paint);
		canvas.drawText(renderer.yTitle, 2, area.top - 4, paint);
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			TimeSeries series = dataset.getSeriesAt(s);
			paint.setColor(renderer.labelsColor);
			paint.setTextSize(renderer.chartTitleTextSize);
			// Series titles go at the top here; AChartEngine draws the renderer's chart title
			// there and puts series titles in a legend.
			canvas.drawText(series.getTitle(), area.left, area.top + renderer.chartTitleTextSize, paint);
			paint.setColor(renderer.getSeriesRendererAt(s).getColor());
			paint.setTextSize(renderer.labelsTextSize);
			for (int i = 0; i < series.getItemCount(); i++) {
				float x = screenX(area, series.getX(i)), y = screenY(area, series.getY(i));
				if (i > 0) {
					canvas.drawLine(screenX(area, series.getX(i - 1)), screenY(area, series.getY(i - 1)), x, y, paint);
				}
				canvas.drawCircle(x, y, renderer.pointSize, paint);
				if (renderer.getSeriesRendererAt(s).isDisplayChartValues()) {
					canvas.drawText(String.valueOf(series.getY(i)), x, y - renderer.pointSize - 2, paint);
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (renderer.clickEnabled && event.getAction() == MotionEvent.ACTION_DOWN) {
			// Only the press point is kept; AChartEngine also pans and zooms on touch.
			touch = new float[] { event.getX(), event.getY() };
		}
		return super.onTouchEvent(event);
	}

	public SeriesSelection getCurrentSeriesAndPoint() {
		if (touch == null) {
			return null;
		}
		Rect area = area();
		SeriesSelection nearest = null;
		double best = Double.MAX_VALUE;
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			TimeSeries series = dataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				double dx = screenX(area, series.getX(i)) - touch[0], dy = screenY(area, series.getY(i)) - touch[1];
				// The nearest point is chosen at any distance; AChartEngine gives null when no
				// point is within its selectable buffer.
				if (dx * dx + dy * dy < best) {
					best = dx * dx + dy * dy;
					nearest = new SeriesSelection(series.getX(i), series.getY(i));
				}
			}
		}
		return nearest;
	}
}
