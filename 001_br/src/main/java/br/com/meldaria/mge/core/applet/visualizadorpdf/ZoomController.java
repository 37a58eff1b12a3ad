package br.com.meldaria.mge.core.applet.visualizadorpdf;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ZoomController {

	/** máximo zoom */
	private static final double MAX_ZOOM = 1.5d;

	/** mínimo zoom */
	private static final double MIN_ZOOM = 0.5d;

	/**
	 * Must stay sorted ascending: currentIndex is found by binary search, and stepping assumes
	 * each neighbour is the next size.
	 */
	private final double[] zoomScale = new double[] { MIN_ZOOM, 0.75d, 1.0d, 1.25d, MAX_ZOOM };
	private double currentZoom = 1.0d;
	/**
	 * Depends on zoomScale and currentZoom being initialised above it. It starts at 2, the 1.0
	 * step.
	 */
	private int currentIndex = Arrays.binarySearch(zoomScale, currentZoom);
	private final Set<ZoomControllerObserver> observers = new HashSet<ZoomControllerObserver>();

	/** ajusta o zoom para cima */
	public void zoomIn() {
		if (currentZoom < MAX_ZOOM) {
			currentIndex = Math.min(currentIndex + 1, zoomScale.length - 1);
			currentZoom = zoomScale[currentIndex];
			notifyChange();
		}
	}

	/** ajusta o zoom para baixo */
	public void zoomOut() {
		if (currentZoom > MIN_ZOOM) {
			// No bound check is needed here, because currentZoom above MIN_ZOOM implies
			// currentIndex is at least 1.
			currentZoom = zoomScale[--currentIndex];
			notifyChange();
		}
	}

	/** notifica os observadores */
	private void notifyChange() {
		// observers is a HashSet, so each observer is notified once, in no fixed order, each with
		// its own ZoomInfo.
		for (ZoomControllerObserver observer : observers) {
			ZoomInfo zoomInfo = new ZoomInfo();
			zoomInfo.setZoomValue(currentZoom);
			observer.zoomChanged(zoomInfo);
		}
	}

	/** zoom atual */
	public double getZoom() {
		return currentZoom;
	}

	/** registra um observador adicional */
	public void addObserver(ZoomControllerObserver observer) {
		observers.add(observer);
	}

	/**
	 * Interface a ser implementada por classes que desejam ser observadoras.
	 * 
	 */
	public static interface ZoomControllerObserver {

		/** ambiente recebendo o estado atual */
		public void zoomChanged(ZoomInfo zoomInfo);
	}

	/** @see ZoomControllerObserver#zoomChanged(ZoomInfo) */
	public static class ZoomInfo {

		private double zoomValue;

		/** define percentual do zoom */
		public void setZoomValue(double zoomValue) {
			this.zoomValue = zoomValue;
		}

		/** percentual do zoom */
		public double getZoomValue() {
			return zoomValue;
		}
	}

	public void applyZoom(final double zoomValue) {

		// The comparison happens before clamping, so applyZoom(2.0) at 1.5 still notifies with
		// 1.5.
		if (currentZoom != zoomValue) {
			double zoom = zoomValue;

			// validate zoom
			if (zoom < MIN_ZOOM) {
				zoom = MIN_ZOOM;
			} else if (zoom > MAX_ZOOM) {
				zoom = MAX_ZOOM;
			}

			currentZoom = zoom;
			adjustIndex();
			notifyChange();
		}
	}

	/**
	 * Sets currentIndex to the first step at or above currentZoom. For example, 0.9 gives the 1.0
	 * step, so zoomIn then goes to 1.25 and zoomOut to 0.75. The loop ends because currentZoom
	 * never exceeds the last step.
	 */
	private void adjustIndex() {
		currentIndex = -1;
		while (true) {
			currentIndex++;
			if (currentZoom > zoomScale[currentIndex]) {
				continue;
			}
			break;
		}
	}
}
