/*
 * Callable that does one of three jobs picked by the kind code: kind 0 loads a Lottie composition
 * from a URL, trying a cached file first and then the network; kind 1 loads one from an app asset;
 * any other kind reads a work spec and its tags from the WorkManager database. The WorkProcessor
 * constructor always sets kind 2, while the Context constructor takes the kind from its caller.
 * Fields are reused per kind: source is a Context or WorkProcessor, name a URL, asset name or work
 * spec id, and payload a cache key or a tag list.
 */
package unnamed;

import android.content.Context;
import android.util.Pair;

import androidx.work.impl.WorkDatabase;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieResult;
import com.airbnb.lottie.model.LottieCompositionCache;
import com.airbnb.lottie.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.zip.ZipInputStream;

public final class CompositionLoadTask implements Callable {

    public final int kind;
    public final Object source;
    public final String name;
    public final Serializable payload;

    public CompositionLoadTask(WorkProcessor processor, ArrayList tags, String workSpecId) {
        this.kind = 2;
        this.source = processor;
        this.payload = tags;
        this.name = workSpecId;
    }

    public CompositionLoadTask(Context context, String name, String cacheKey, int kind) {
        this.kind = kind;
        this.source = context;
        this.name = name;
        this.payload = cacheKey;
    }

    @Override
    public final Object call() {
        LottieResult<LottieComposition> result;
        switch (this.kind) {
            case 0:
                Context context = (Context) source;
                String url = name;
                String cacheKey = (String) payload;
                NetworkFetcher fetcher = Registry.networkFetcher;
                // Lazy creation of the shared fetcher is checked again under the NetworkFetcher
                // class lock, so a thread that waited reuses the fetcher another thread stored.
                if (fetcher == null) {
                    synchronized (NetworkFetcher.class) {
                        fetcher = Registry.networkFetcher;
                        if (fetcher == null) {
                            Context applicationContext = context.getApplicationContext();
                            NetworkCache networkCache = Registry.networkCache;
                            // The network cache is created the same way under its own class lock
                            // and then shared by the new fetcher.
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
                // Without a cache key the disk cache is skipped and the animation always comes
                // from the network.
                if (cacheKey != null) {
                    // Look for a previously downloaded file and pick its format from the extension
                    Pair pair = null;
                    try {
                        File file = fetcher.cache.getCachedFile(url);
                        if (file != null) {
                            FileInputStream stream = new FileInputStream(file);
                            // The format follows the file name: a path ending in .gz reads as
                            // GZIP, while one ending in .json or any other suffix falls through to
                            // JSON.
                            FileExtension extension = file.getAbsolutePath().endsWith(".zip") ? FileExtension.ZIP
                                    : file.getAbsolutePath().endsWith(".gz") ? FileExtension.GZIP : FileExtension.JSON;
                            Logger.debug("Cache hit for " + url + " at " + file.getAbsolutePath());
                            pair = new Pair<>(extension, stream);
                        }
                    } catch (FileNotFoundException e) {
                        // A file that disappears between lookup and open is treated like a cache
                        // miss.
                        pair = null;
                    }
                    if (pair != null) {
                        FileExtension extension = (FileExtension) pair.first;
                        InputStream inputStream = (InputStream) pair.second;
                        // A ZIP or GZIP file is unpacked; anything else is read as plain JSON.
                        switch (extension) {
                            case ZIP:
                                result = LottieCompositionFactory.fromZipStreamSync(context, new ZipInputStream(inputStream), cacheKey);
                                break;
                            case GZIP:
                                result = NetworkFetcher.fromGzipStream(inputStream, cacheKey);
                                break;
                            default:
                                result = LottieCompositionFactory.fromJsonInputStreamSync(inputStream, cacheKey);
                                break;
                        }
                        // A cached file that fails to parse yields a null value, so the code below
                        // falls back to the network.
                        composition = result.getValue();
                    }
                }
                if (composition != null) {
                    result = new LottieResult<>(composition);
                } else {
                    Logger.debug("Animation for " + url + " not found in cache. Fetching from network.");
                    Logger.debug("Fetching " + url);
                    FetchResult fetchResult = null;
                    try {
                        try {
                            fetchResult = FetchHelper.openConnection(url);
                            HttpURLConnection connection = fetchResult.connection;
                            boolean successful = false;
                            try {
                                // Integer division keeps only the hundreds digit: 204 / 100 is 2
                                // and counts as success, while 304 / 100 is 3 and does not; an
                                // IOException while reading the code also leaves it unsuccessful.
                                if (connection.getResponseCode() / 100 == 2) {
                                    successful = true;
                                }
                            } catch (IOException unused) {
                            }
                            if (successful) {
                                result = fetcher.fromStream(context, url, connection.getInputStream(), connection.getContentType(), cacheKey);
                                Logger.debug("Completed fetch from network. Success: " + (result.getValue() != null));
                            } else {
                                // A non-2xx response becomes a failed result carrying the fetch
                                // result's error message instead of a thrown exception.
                                result = new LottieResult<>(new IllegalArgumentException(fetchResult.errorMessage()));
                            }
                        } catch (Exception e) {
                            // Any exception while connecting or parsing is wrapped into the
                            // result, so callers see failure through the result rather than a
                            // throw.
                            result = new LottieResult<>(e);
                        }
                    } finally {
                        // The connection is closed whether the fetch succeeded or failed; a close
                        // error is only logged, so it never replaces the result.
                        if (fetchResult != null) {
                            try {
                                fetchResult.close();
                            } catch (IOException e) {
                                Logger.warning("LottieFetchResult close failed ", e);
                            }
                        }
                    }
                }
                // Successful compositions, whether from disk or network, are stored in the
                // in-memory cache under the cache key.
                if (cacheKey != null && result.getValue() != null) {
                    LottieCompositionCache.getInstance().put(cacheKey, result.getValue());
                }
                return result;
            case 1:
                return LottieCompositionFactory.fromAssetSync((Context) source, name, (String) payload);
            default:
                WorkProcessor processor = (WorkProcessor) source;
                ArrayList tags = (ArrayList) payload;
                WorkDatabase workDatabase = processor.workDatabase;
                // The caller's list is filled with the spec's tags as a side effect, while the
                // spec itself is the return value.
                tags.addAll(workDatabase.workTagDao().getTagsForWorkSpecId(name));
                return workDatabase.workSpecDao().getWorkSpec(name);
        }
    }
}
