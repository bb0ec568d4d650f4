package com.rentaria.fiberizer.viewmodels.measurement;

import com.rentaria.utils.common.Utils;

import gueei.binding.Command;
import gueei.binding.IObservable;
import gueei.binding.Observer;
import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.StringObservable;

import java.util.Collection;

public class IpConnectionSettingsViewModel {
    /**
     * The constructor overwrites both defaults.
     */
    public final StringObservable IpOrHostname = new StringObservable("192.168.1.1");
    public final StringObservable Port = new StringObservable("1500");
    public final BooleanObservable IsOkEnabled = new BooleanObservable(true);

    public IpConnectionSettingsViewModel(final String ipOrHostnameParam, final int port) {
        IpOrHostname.set(ipOrHostnameParam);
        Port.set(Integer.toString(port));

        // OK is enabled only when the host is non-blank after trimming and the port parses to a
        // positive int. For example, "0" or "abc" disables it. It runs once for the given values
        // too, then on every change.
        Observer uiValuesObserver = new Observer() {
            @Override
            public void onPropertyChanged(IObservable<?> prop,
                                          Collection<Object> initiators) {
                final boolean isIpOrHostnameValid = IpOrHostname.get().trim().length() > 0;
                final Integer portParsed = Utils.tryParseInt(Port.get());
                final boolean isPortValid = portParsed != null && portParsed > 0;
                IsOkEnabled.set(isIpOrHostnameValid && isPortValid);
            }
        };
        IpOrHostname.subscribe(uiValuesObserver);
        Port.subscribe(uiValuesObserver);
        uiValuesObserver.onPropertyChanged(null, null);
    }

    public Command Ok;
    public Command Cancel;

    /**
     * parseInt throws NumberFormatException on non-numeric text, so call this only while Port
     * holds a valid integer.
     */
    public int getPort() {
        return Integer.parseInt(Port.get());
    }

    public String getIpOrHostname() {
        return IpOrHostname.get();
    }
}
