package dev.harbor.app;

import java.util.List;

/**
 * Runs LocalApi._lambda$resolve$11 with the six values given to the constructor, passed in the
 * same order.
 */
public final /* synthetic */ class LocalApi$$ExternalSyntheticLambda6 implements Runnable {
    public final /* synthetic */ List f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ Object f$3;
    public final /* synthetic */ LocalApi.Found[] f$4;
    public final /* synthetic */ LocalGate.Probe[] f$5;

    public /* synthetic */ LocalApi$$ExternalSyntheticLambda6(List list, int i, String str, Object obj, LocalApi.Found[] foundArr, LocalGate.Probe[] probeArr) {
        this.f$0 = list;
        this.f$1 = i;
        this.f$2 = str;
        this.f$3 = obj;
        this.f$4 = foundArr;
        this.f$5 = probeArr;
    }

    @Override // java.lang.Runnable
    public final void run() {
        LocalApi._lambda$resolve$11(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
