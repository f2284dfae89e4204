/*
 * Forwards each checked-button change of the optimize dialog's radio group to the presenter's
 * onOptionChanged, together with the spinners and layouts it was built with. The presenter can
 * then set its mode and show only the matching controls.
 */
package com.cyrolix.imageoptimizer.optimize;

import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;

public final class OptionCheckedListener implements RadioGroup.OnCheckedChangeListener {

    public final ImageOptimizePresenter presenter;
    public final Spinner resolutionSpinner;
    public final Spinner percentageSpinner;
    public final LinearLayout customPercentageLayout;
    public final LinearLayout customSizeLayout;
    public final LinearLayout qualityFactorLayout;

    public OptionCheckedListener(final ImageOptimizePresenter presenter, final Spinner resolutionSpinner, final Spinner percentageSpinner,
                                 final LinearLayout customPercentageLayout, final LinearLayout customSizeLayout,
                                 final LinearLayout qualityFactorLayout) {
        this.presenter = presenter;
        this.resolutionSpinner = resolutionSpinner;
        this.percentageSpinner = percentageSpinner;
        this.customPercentageLayout = customPercentageLayout;
        this.customSizeLayout = customSizeLayout;
        this.qualityFactorLayout = qualityFactorLayout;

    }

    /**
     * i is the checked button's id, or -1 when the group is cleared; the presenter changes nothing
     * for ids it does not know.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {

        presenter.onOptionChanged(resolutionSpinner, percentageSpinner,
                customPercentageLayout, customSizeLayout,
                qualityFactorLayout, radioGroup, i);


    }
}
