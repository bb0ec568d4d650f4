/*
 * Shows the parameters of an SOR trace document as four bindable lists: general, supplier,
 * measurement and analysis. Each row is read once through a SorParameterProvider at construction.
 * One row at a time is the current row, and its name and value are mirrored into the hint fields
 * by observers that move from row to row. In an editable panel, the refraction index and
 * backscatter coefficient rows have editors. These ask the user for a number, write it into the
 * document through SorInfo, mark the document modified and reread the shown value. Going back
 * broadcasts a GoBack command.
 */
package com.rentaria.fiberizer.viewmodels;

import android.view.View;

import com.rentaria.fiberizer.Application;
import com.rentaria.fiberizer.BroadcastCommands;
import com.rentaria.fiberizer.document.SorDocument;
import com.rentaria.sor.SorHandle;
import com.rentaria.sor.SorInfo;
import com.rentaria.sor.SorParameter;
import com.rentaria.sor.SorParameterProvider;

import gueei.binding.Command;
import gueei.binding.IObservable;
import gueei.binding.Observer;
import gueei.binding.collections.ArrayListObservable;
import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.StringObservable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class InfoPanelViewModel implements Backable {

    /**
     * Changes the document value behind one row and refreshes that row.
     */
    private static interface ParameterEditor {
        void editParameter(ParameterViewModel vm);
    }

    /**
     * UI hook that gets the row's label and current text and reports the number the user chose
     * through the callback.
     */
    public interface UserNumberAsker {
        void askForNumber(String name, String value, Callback callback);

        public interface Callback {
            void onNumberReceived(double number);
        }
    }

    /**
     * Pairs a parameter id with an optional editor; a null editor marks the row read-only.
     */
    private static class Parameter {
        public final SorParameterProvider.Parameter parameter;
        public final ParameterEditor editor;

        private Parameter(SorParameterProvider.Parameter parameter, ParameterEditor editor) {
            this.parameter = parameter;
            this.editor = editor;
        }

        private Parameter(SorParameterProvider.Parameter parameter) {
            this.parameter = parameter;
            this.editor = null;
        }
    }

    /**
     * An inner class so the callback can reach sorDocument and parameterProvider of the enclosing
     * panel.
     */
    private class RefractionIndexEditor implements ParameterEditor {
        private final UserNumberAsker refractionIndexAsker;

        private RefractionIndexEditor(UserNumberAsker refractionIndexAsker) {
            this.refractionIndexAsker = refractionIndexAsker;
        }

        @Override
        public void editParameter(final ParameterViewModel vm) {
            refractionIndexAsker.askForNumber(vm.Name.get(), vm.Value.get(),
                    new UserNumberAsker.Callback() {
                        @Override
                        public void onNumberReceived(double number) {
                            // The number is written first and the document marked modified; only
                            // then is the value reread, so the row shows it as the provider
                            // renders it rather than the raw double.
                            SorInfo.setRefractionIndex(sorDocument.getSorHandle(), number);
                            sorDocument.notifyModified();

                            // example of reading new value from document:
                            SorParameter sorParameter = parameterProvider.getParameter(vm.parameter.parameter);
                            vm.Value.set(sorParameter.value);
                        }
                    });
        }
    }

    /**
     * Same write, notify and reread sequence as the refraction index editor, for the backscatter
     * coefficient.
     */
    private class BackscatteringCoefficientEditor implements ParameterEditor {
        private final UserNumberAsker backscatteringCoefficientAsker;

        private BackscatteringCoefficientEditor(UserNumberAsker backscatteringCoefficientAsker) {
            this.backscatteringCoefficientAsker = backscatteringCoefficientAsker;
        }

        @Override
        public void editParameter(final ParameterViewModel vm) {
            backscatteringCoefficientAsker.askForNumber(vm.Name.get(), vm.Value.get(),
                    new UserNumberAsker.Callback() {
                        @Override
                        public void onNumberReceived(double number) {
                            SorInfo.setBackscatterCoefficient(sorDocument.getSorHandle(), number);
                            sorDocument.notifyModified();

                            // example of reading new value from document:
                            SorParameter sorParameter = parameterProvider.getParameter(vm.parameter.parameter);
                            vm.Value.set(sorParameter.value);
                        }
                    });
        }
    }

    /**
     * One list row; it is an inner class so its command can change the panel's current row and
     * hint fields.
     */
    private class ParameterViewModel extends NameValueListItemViewModel {
        public final StringObservable Unit = new StringObservable();
        /**
         * True only when the row was built with an editor, which getListData allows only for an
         * editable panel.
         */
        public final BooleanObservable Editable = new BooleanObservable(false);
        public final Parameter parameter;

        /**
         * Bound per row; invoking it makes this row the current one.
         */
        public final Command UpdateCurrParameterViewModel = new Command() {
            @Override
            public void Invoke(View view, Object... args) {
                replaceCurrParameterViewModel(ParameterViewModel.this);
            }
        };

        /**
         * Subscribed only while this row is current, so only that row's changes reach the hint
         * fields.
         */
        private Observer nameObserver = new Observer() {
            @Override
            public void onPropertyChanged(IObservable<?> prop, Collection<Object> initiators) {
                HintName.set(Name.get());
            }
        };

        private Observer valueObserver = new Observer() {
            @Override
            public void onPropertyChanged(IObservable<?> prop, Collection<Object> initiators) {
                HintValue.set(Value.get());
            }
        };

        public ParameterViewModel(String name, String value, String unit, Parameter parameter) {
            super(name, value);
            Unit.set(unit == null ? "" : unit);
            AndroidBindingUtils.setIfDiffers(Editable, parameter.editor != null);
            this.parameter = parameter;
        }

        /**
         * The old row is unsubscribed first so it stops writing into the hint. The values are then
         * copied once so the hint shows the new row at once, and its observers are subscribed
         * last.
         */
        private void replaceCurrParameterViewModel(ParameterViewModel newVM) {
            if (currParameterViewModel != null) {
                currParameterViewModel.unsubscribeHintFromThisVM();
            }

            currParameterViewModel = newVM;

            HintName.set(currParameterViewModel.Name.get());
            HintValue.set(currParameterViewModel.Value.get());
            // Editable here belongs to this row, which is also newVM because the command passes
            // this row itself.
            AndroidBindingUtils.setIfDiffers(InfoPanelViewModel.this.HintEditable, Editable.get());

            currParameterViewModel.subscribeHintToThisVm();
        }

        private void unsubscribeHintFromThisVM() {
            Name.unsubscribe(nameObserver);
            Value.unsubscribe(valueObserver);
        }

        private void subscribeHintToThisVm() {
            Name.subscribe(nameObserver);
            Value.subscribe(valueObserver);
        }
    }

    /**
     * Filled once by the constructor; each list keeps the order of its parameter array.
     */
    public final ArrayListObservable<ParameterViewModel> GeneralEntries = new ArrayListObservable<ParameterViewModel>(ParameterViewModel.class);
    public final ArrayListObservable<ParameterViewModel> SupplierEntries = new ArrayListObservable<ParameterViewModel>(ParameterViewModel.class);
    public final ArrayListObservable<ParameterViewModel> MeasurementEntries = new ArrayListObservable<ParameterViewModel>(ParameterViewModel.class);
    public final ArrayListObservable<ParameterViewModel> AnalysisEntries = new ArrayListObservable<ParameterViewModel>(ParameterViewModel.class);

    /**
     * Computed once when the view model is created and not observable, so it does not follow later
     * changes.
     */
    public final int ToolbarVisibility = Application.current().isTablet() ? View.VISIBLE : View.GONE;
    /**
     * The hint fields describe whichever row is current and stay empty until a row's command first
     * fires.
     */
    public final StringObservable HintName = new StringObservable();
    public final StringObservable HintValue = new StringObservable();
    public final BooleanObservable HintEditable = new BooleanObservable(false);

    private final SorDocument sorDocument;
    private final boolean editable;
    private final SorParameterProvider parameterProvider;

    /**
     * Does nothing when no row is current, and throws if the current row has no editor, for
     * example in a panel created with editable false.
     */
    public final Command EditParameter = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            if (currParameterViewModel != null) {
                if (currParameterViewModel.parameter.editor == null) {
                    throw new IllegalStateException("edit triggered for non-editable parameter view model");
                }

                currParameterViewModel.parameter.editor.editParameter(currParameterViewModel);
            }
        }
    };

    public final Command GoBack_2 = new Command() {
        @Override
        public void Invoke(View view, Object... objects) {
            goBack();
        }
    };

    private void goBack() {
        BroadcastCommands.GoBack.send(this);
    }

    /**
     * Always reports the back press as handled after broadcasting the go-back command.
     */
    @Override
    public boolean back() {
        goBack();
        return true;
    }

    public InfoPanelViewModel(SorDocument sorDocument, UserNumberAsker digitalParametersAsker, boolean editable) {
        this.sorDocument = sorDocument;
        this.editable = editable;
        // Built before populateLists because getListData and the editors read every value through
        // this provider.
        this.parameterProvider =
                new SorParameterProvider(sorDocument.getSorHandle(), Application.current(), Application.current().getStringFormatter());

        populateLists(sorDocument.getSorHandle(), digitalParametersAsker);
    }

    /**
     * Field initializers run before the constructor body, so this array and the supplier array
     * exist when populateLists reads them; none of their rows has an editor.
     */
    private final Parameter[] generalParameters = {
            new Parameter(SorParameterProvider.Parameter.DATE),
            new Parameter(SorParameterProvider.Parameter.CABLE_ID),
            new Parameter(SorParameterProvider.Parameter.FIBER_ID),
            new Parameter(SorParameterProvider.Parameter.FIBER_TYPE),
            new Parameter(SorParameterProvider.Parameter.ORIGINATING_LOCATION),
            new Parameter(SorParameterProvider.Parameter.TERMINATING_LOCATION),
            new Parameter(SorParameterProvider.Parameter.CONDITION),
            new Parameter(SorParameterProvider.Parameter.TRACE_TYPE),
            new Parameter(SorParameterProvider.Parameter.CABLE_CODE),
            new Parameter(SorParameterProvider.Parameter.OPERATOR),
            new Parameter(SorParameterProvider.Parameter.COMMENT),
    };

    /**
     * Built per call because its editor needs the asker; refraction index is the only editable
     * measurement row.
     */
    private Parameter[] makeMeasurementParametersArray(UserNumberAsker refractionIndexAsker) {
        return new Parameter[] {
                new Parameter(SorParameterProvider.Parameter.ACTUAL_WAVELENGTH),
                new Parameter(SorParameterProvider.Parameter.REFRACTION_INDEX, new RefractionIndexEditor(refractionIndexAsker)),
                new Parameter(SorParameterProvider.Parameter.DISTANCE_RANGE),
                new Parameter(SorParameterProvider.Parameter.SECTION_BEGIN),
                new Parameter(SorParameterProvider.Parameter.SECTION_END),
                new Parameter(SorParameterProvider.Parameter.RESOLUTION),
                new Parameter(SorParameterProvider.Parameter.PULSE_WIDTH),
                new Parameter(SorParameterProvider.Parameter.AVERAGING_TIME),
                new Parameter(SorParameterProvider.Parameter.NUMBER_OF_AVERAGES),
        };
    }

    /**
     * Backscatter coefficient is the only editable analysis row here.
     */
    private Parameter[] makeAnalysisParametersArray(UserNumberAsker backscatteringCoefficientAsker) {
        return new Parameter[] {
                new Parameter(SorParameterProvider.Parameter.BACKSCATTER_COEFFICIENT, new BackscatteringCoefficientEditor(backscatteringCoefficientAsker)),
                new Parameter(SorParameterProvider.Parameter.EVENT_LOSS_THRESHOLD),
                new Parameter(SorParameterProvider.Parameter.REFLECTANCE_THRESHOLD),
                new Parameter(SorParameterProvider.Parameter.END_OF_FIBER_THRESHOLD),
                new Parameter(SorParameterProvider.Parameter.FIBER_LOSS_THRESHOLD),
        };
    }

    private final Parameter[] supplierParameters = {
            new Parameter(SorParameterProvider.Parameter.SUPPLIER_NAME),
            new Parameter(SorParameterProvider.Parameter.OTDR_MAINFRAME_ID),
            new Parameter(SorParameterProvider.Parameter.OTDR_MAINFRAME_SN),
            new Parameter(SorParameterProvider.Parameter.OPTICAL_MODULE_ID),
            new Parameter(SorParameterProvider.Parameter.OPTICAL_MODULE_SN),
            new Parameter(SorParameterProvider.Parameter.SOFTWARE_REVISION),
            new Parameter(SorParameterProvider.Parameter.OTHER_INFO),
    };

    private void populateLists(SorHandle sorHandle, UserNumberAsker digitalParametersAsker) {
        populateList(GeneralEntries, generalParameters, parameterProvider);
        populateList(SupplierEntries, supplierParameters, parameterProvider);
        // The same asker serves both the refraction index editor and the backscatter coefficient
        // editor.
        populateList(MeasurementEntries, makeMeasurementParametersArray(digitalParametersAsker), parameterProvider);
        populateList(AnalysisEntries, makeAnalysisParametersArray(digitalParametersAsker), parameterProvider);
    }

    private void populateList(
            ArrayListObservable<ParameterViewModel> list, Parameter[] parameters, SorParameterProvider sorParameterProvider) {
        // Clearing first makes a repeat call replace the rows rather than append to them.
        list.clear();
        list.addAll(getListData(parameters, sorParameterProvider));
    }

    /**
     * Null until a row's command fires; it is the only row whose name and value observers are
     * subscribed.
     */
    private ParameterViewModel currParameterViewModel;

    /**
     * Creates one row per parameter in array order. A fresh Parameter is built so a read-only
     * panel drops editors: with editable false, REFRACTION_INDEX gets a null editor and its row
     * has Editable false.
     */
    private List<ParameterViewModel> getListData(Parameter[] parameters, SorParameterProvider provider) {
        List<ParameterViewModel> listData = new ArrayList<ParameterViewModel>();
        for (Parameter parameter : parameters) {
            SorParameter parameterValue = provider.getParameter(parameter.parameter);
            ParameterViewModel itemViewModel = new ParameterViewModel(
                    parameterValue.name,
                    parameterValue.value,
                    parameterValue.unit,
                    new Parameter(parameter.parameter, editable ? parameter.editor : null));
            listData.add(itemViewModel);
        }
        return listData;
    }
}
