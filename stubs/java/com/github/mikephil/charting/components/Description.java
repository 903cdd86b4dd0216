// Stand-in for MPAndroidChart 3.1.0 (com.github.PhilJay:MPAndroidChart), which no registry serves: the chart's description label (this stand-in draws none).
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
