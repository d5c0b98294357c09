package unnamed;

import android.content.Context;
import android.util.Pair;

import androidx.work.impl.WorkDatabase;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieResult;
import com.airbnb.lottie.model.LottieCompositionCache;
import com.airbnb.lottie.utils.Logger;
import com.airbnb.lottie.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

/**
 * kind 0 loads a composition from the network cache or by download, kind 1 from an asset, and any
 * other kind reads work records.
 */
public final class CompositionLoadTask implements Callable {

    public final int kind;
    public final Object source;
    public final String cacheKey;
    public final Serializable payload;

    public CompositionLoadTask(WorkProcessor workSpec, ArrayList arrayList, String str) {
        this.kind = 2;
        this.source = workSpec;
        this.payload = arrayList;
        this.cacheKey = str;
    }

    public CompositionLoadTask(Context context, String str, String str2, int kind) {
        this.kind = kind;
        this.source = context;
        this.cacheKey = str;
        this.payload = str2;
    }

    @Override
    public final Object call() {
        LottieResult<LottieComposition> result;
        int i1 = this.kind;
        Object obj = this.source;
        String str = this.cacheKey;
        Serializable serializable = this.payload;
        switch (i1) {
            case 0:
                Context context = (Context) obj;
                String str2 = (String) serializable;
                NetworkFetcher fetcher = Registry.networkFetcher;
                if (fetcher == null) {
                    // Double-checked creation: the shared fetcher and cache are built at most
                    // once, even when several loads start at the same time.
                    synchronized (NetworkFetcher.class) {
                        fetcher = Registry.networkFetcher;
                        if (fetcher == null) {
                            // The application context is used so the shared cache does not keep an
                            // Activity alive.
                            Context applicationContext = context.getApplicationContext();
                            NetworkCache networkCache = Registry.networkCache;
                            if (networkCache == null) {
                                synchronized (NetworkCache.class) {
                                    networkCache = Registry.networkCache;
                                    if (networkCache == null) {
                                        networkCache = new NetworkCache(new CacheDirProvider(applicationContext));
                                        Registry.networkCache = networkCache;
                                    }
                                }
                            }
                            NetworkFetcher createdFetcher = new NetworkFetcher(networkCache);
                            Registry.networkFetcher = createdFetcher;
                            fetcher = createdFetcher;
                        }
                    }
                }
                LottieComposition composition = null;
                // Without a cache key nothing is read from or written to the cache, and the load
                // always goes to the network.
                if (str2 != null) {
                    // Look for a previously downloaded file and pick its format from the extension
                    Pair pair = null;
                    try {
                        File file = ((NetworkCache) fetcher.cache).getCachedFile(str);
                        if (file != null) {
                            FileInputStream stream = new FileInputStream(file);
                            FileExtension extension = file.getAbsolutePath().endsWith(".zip") ? FileExtension.ZIP
                                    : file.getAbsolutePath().endsWith(".gz") ? FileExtension.GZIP : FileExtension.JSON;
                            Logger.debug("Cache hit for " + str + " at " + file.getAbsolutePath());
                            pair = new Pair<>(extension, stream);
                        }
                    } catch (FileNotFoundException e) {
                        // If the file disappears between the lookup and the open, this counts as a
                        // cache miss and the load falls back to downloading.
                        pair = null;
                    }
                    if (pair != null) {
                        FileExtension extension = (FileExtension) pair.first;
                        InputStream inputStream = (InputStream) pair.second;
                        // Ordinal 1 is a ZIP and 2 is a GZIP; any other value is read as plain
                        // JSON.
                        switch (extension.ordinal()) {
                            case 1:
                                result = LottieCompositionFactory.fromZipStreamSync(context, new ZipInputStream(inputStream), str2);
                                break;
                            case 2:
                                try {
                                    result = LottieCompositionFactory.fromJsonInputStreamSync(new GZIPInputStream(inputStream), str2);
                                    break;
                                } catch (IOException e) {
                                    Utils.closeQuietly(inputStream);
                                    result = new LottieResult<>(e);
                                    break;
                                }
                            default:
                                result = LottieCompositionFactory.fromJsonInputStreamSync(inputStream, str2);
                                break;
                        }
                        composition = result.getValue();
                    }
                }
                if (composition != null) {
                    result = new LottieResult<>(composition);
                } else {
                    Logger.debug("Animation for " + str + " not found in cache. Fetching from network.");
                    Logger.debug("Fetching " + str);
                    FetchResult fetchResult = null;
                    try {
                        try {
                            fetchResult = FetchHelper.openConnection(str);
                            HttpURLConnection httpURLConnection = (HttpURLConnection) fetchResult.connection;
                            boolean z = false;
                            try {
                                // Only 2xx responses count as success, so for example 204 passes
                                // and 304 fails. If reading the status throws, it counts as a
                                // failure.
                                if (httpURLConnection.getResponseCode() / 100 == 2) {
                                    z = true;
                                }
                            } catch (IOException unused) {
                            }
                            if (z) {
                                result = fetcher.fromStream(context, str, httpURLConnection.getInputStream(), httpURLConnection.getContentType(), str2);
                                Logger.debug("Completed fetch from network. Success: " + (result.getValue() != null));
                            } else {
                                result = new LottieResult<>(new IllegalArgumentException(fetchResult.errorMessage()));
                            }
                        } catch (Exception e2) {
                            result = new LottieResult<>(e2);
                        }
                    } finally {
                        if (fetchResult != null) {
                            try {
                                fetchResult.close();
                            } catch (IOException e3) {
                                Logger.warning("LottieFetchResult close failed ", e3);
                            }
                        }
                    }
                }
                // Only successful loads with a key are put in the memory cache, so failures are
                // retried on the next load.
                if (str2 != null && result.getValue() != null) {
                    LottieCompositionCache.getInstance().put(str2, result.getValue());
                }
                return result;
            case 1:
                return LottieCompositionFactory.fromAssetSync((Context) obj, str, (String) serializable);
            default:
                WorkProcessor processor = (WorkProcessor) obj;
                ArrayList arrayList = (ArrayList) serializable;
                WorkDatabase workDatabase = processor.workDatabase;
                // Fills the caller's list as a side effect, and the return value comes from a
                // second query.
                arrayList.addAll(workDatabase.workTagDao().getTagsForWorkSpecId(str));
                return workDatabase.workSpecDao().getWorkSpec(str);
        }
    }
}
