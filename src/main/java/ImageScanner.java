/*
 * Finds and decodes barcodes in one image by pairing linear scan-line readers with matrix
 * detectors. decode turns the hint flags and string options into reader lists, then runs
 * decodePass up to three times for the linear readers. Pass 0 scans each enabled direction at the
 * hinted threshold, pass 1 rescans at every histogram candidate threshold with the regions decoded
 * in pass 0 masked out, and pass 2 only re-decodes the bars that remain. Each scan feeds row or
 * column run lengths from fillRuns to the readers through ScanAngleTask, and each pair of edge
 * lines is then sampled with traceLine. Matrix detectors run afterwards through runDetectors, and
 * removeOverlaps keeps one code per overlapping area; decode resets the options and the duplicate
 * filter on every call, but the histogram cache lives as long as the scanner.
 */
import javax.microedition.lcdui.Image;

public final class ImageScanner {
    /**
     * Looked up only through message(): decode throws entry 8 when no reader is enabled, and
     * decodePass throws entries 9 and 10 for a missing scan direction or a scanInterval below 1.
     */
    private static final String[] MESSAGES = {"", "", "", "License is for Code39 only.", "License is for 1D only.",
            "META-INF/LADING.MF", "eval.ini", "Expired evaluation period or invalid license key. ",
            "No symbology specified.", "No read direction specified.",
            "ReadOptions.scanInterval out of allowed range (>=1)."};
    private int imageWidth;
    private int imageHeight;
    /**
     * Created once in the constructor and never replaced, so the statistics gathered during the
     * first decode stay in force for later calls. It is filled by the first scanAtAngle, and its
     * bimodal test and candidate thresholds steer decodePass, scanAllAngles and runDetectors.
     */
    private Histogram histogramCache;
    /**
     * Null during pass 0. decode builds it from the pass-0 results; fillRuns then masks rows and
     * columns with it in pass 1, and decodePass drops the bars it intersects in pass 2.
     */
    private RegionMask duplicateFilter;
    private Bitmap debugSink;
    private boolean code39NoGuard = false;
    private boolean code39NoGuardFFNX = false;
    /**
     * 1 by default, 2 to 4 for the small or tiny options, and 100 for noQuietZone. The value is
     * passed unchanged to the linear readers.
     */
    private int quietZoneMode;
    private boolean despeckleMore = false;
    private String regex = null;
    /**
     * Source of every pixel read by fillRuns, thresholdedPixel and intensityAt. decode resets it
     * to defaultIntensity on each call.
     */
    public ImageSource intensity;
    private ImageSource alternateIntensity;
    /**
     * The constructor points both this field and alternateIntensity at the same GrayImage object.
     */
    private ImageSource defaultIntensity;

    /**
     * Performs no bounds check, so the ordinal must lie between 0 and MESSAGES.length - 1.
     */
    private static final String message(int ordinal) {
        return MESSAGES[ordinal];
    }

    /**
     * The width and height are captured once here, and every bounds check in this class depends on
     * them.
     */
    public ImageScanner(final Image image) {
        this.imageWidth = image.getWidth();
        this.imageHeight = image.getHeight();
        this.histogramCache = new Histogram();
        this.alternateIntensity = this.defaultIntensity = new GrayImage(image);
    }

    /**
     * Enabled readers are built from the hint flags and run in order: linear readers first (three
     * passes at most), then matrix detectors. The combined results pass through removeOverlaps
     * before being copied into the returned array. Throws IllegalArgumentException when no
     * symbology is enabled, and also through decodePass when no scan direction is set or
     * scanInterval is below 1.
     */
    public final BarCode[] decode(final DecodeHints hints) throws IllegalArgumentException {
        // "debug" is checked before options replaces stringHints below, so only a key already in
        // stringHints turns the sink on
        if (hints.stringHints != null && hints.stringHints.get("debug") != null) {
            this.debugSink = new Bitmap();
        } else {
            this.debugSink = null;
        }

        boolean noChecksum = false;
        boolean bitonal = false;
        boolean strictEdges = false;
        boolean matrixFirst = false;
        boolean adaptiveThresholding = true;
        // Becomes non-null only when the threads option parses to a value above 0. When result is
        // non-null, decodePass skips running its pair tasks inline, and scanAtAngle runs its tasks
        // inline only while threads is 0 or result is null.
        Result result = null;
        int threads = 0;
        // intensity, quietZoneMode and the string options are reset on every call so an earlier
        // call's options don't carry over
        this.intensity = this.defaultIntensity;
        this.quietZoneMode = 1;
        this.code39NoGuard = false;
        this.code39NoGuardFFNX = false;
        this.despeckleMore = false;
        this.regex = null;
        StringMap options;
        // when options is set it overwrites any stringHints the caller supplied
        if (hints.options != null) {
            hints.stringHints = new StringMap(hints.options);
        }

        if (hints.stringHints != null) {
            options = hints.stringHints;
            // Each boolean option is on only when its value equals the exact string "true".
            // String.equals is case sensitive, so "TRUE" or "yes" counts as false.
            this.code39NoGuard = options.getOrDefault("code39NoGuard", "false").equals("true");
            this.code39NoGuardFFNX = options.getOrDefault("code39NoGuardFFNX", "false").equals("true");
            boolean smallQuietZone = options.getOrDefault("smallQuietZone", "false").equals("true");
            boolean tinyQuietZone = options.getOrDefault("tinyQuietZone", "false").equals("true");
            boolean noQuietZone = options.getOrDefault("noQuietZone", "false").equals("true");
            noChecksum = options.getOrDefault("noChecksum", "false").equals("true");
            this.despeckleMore = options.getOrDefault("despeckleMore", "false").equals("true");
            // The value is passed unchanged to every matrix detector in runDetectors.
            this.regex = options.getOrDefault("regex", "");
            String threadsText = options.getOrDefault("threads", "" + 0);
            int parsedThreads = 0;

            // A value that does not parse as an int leaves parsedThreads at 0, which means a
            // single task run inline.
            try {
                parsedThreads = Integer.parseInt(threadsText);
            } catch (NumberFormatException ignored) {
            }

            options.getOrDefault("australiaTable", "B");
            options.getOrDefault("embossed", "false").equals("true");
            // Only this option switches away from defaultIntensity. With the shown constructor,
            // both fields reference the same image.
            if (options.getOrDefault("defaultIntensityGetter", "false").equals("true")) {
                this.intensity = this.alternateIntensity;
            }

            bitonal = options.getOrDefault("bitonal", "false").equals("true");
            strictEdges = options.getOrDefault("strictEdges", "false").equals("true");
            matrixFirst = options.getOrDefault("QR-DM", "false").equals("true");
            options.getOrDefault("autoSeparation", "false");
            adaptiveThresholding = options.getOrDefault("adaptiveThresholding", "true").equals("true");
            // Mapping: both small and tiny give 4, tiny alone gives 3, small alone gives 2, and
            // neither keeps the default of 1.
            if (smallQuietZone && tinyQuietZone) {
                this.quietZoneMode = 4;
            } else if (tinyQuietZone) {
                this.quietZoneMode = 3;
            } else if (smallQuietZone) {
                this.quietZoneMode = 2;
            }

            // Checked after the other quiet-zone options, so noQuietZone overrides them with 100.
            if (noQuietZone) {
                this.quietZoneMode = 100;
            }

            threads = parsedThreads;
        }

        if (threads > 0) {
            result = Defaults.emptyResult();
        }

        // Matrix detectors are created with the image size, while linear readers receive the
        // thread count and, where their constructor takes it, the quiet-zone mode. Each reader
        // receives the same debugSink.
        final ObjectList matrixReaders = new ObjectList();
        final ObjectList linearReaders = new ObjectList();
        if (hints.code128) {
            linearReaders.add(new SimpleLinearReader(this.debugSink, threads, noChecksum, this.quietZoneMode, strictEdges));
        }

        if (hints.code39) {
            linearReaders.add(new EncodedPatternReader(this.debugSink, threads, hints.extended, this.code39NoGuard, this.code39NoGuardFFNX, this.quietZoneMode, strictEdges));
        }

        if (hints.ean13) {
            linearReaders.add(new EanReader(this.debugSink, threads, this.quietZoneMode));
        }

        if (hints.pdf417) {
            linearReaders.add(new PatternLinearReader(this.debugSink, threads, this.quietZoneMode));
        }

        if (hints.rss14) {
            linearReaders.add(new StackedReader(this.debugSink, threads));
        }

        if (hints.rssLimited) {
            linearReaders.add(new Rss14Reader(this.debugSink, threads));
        }

        // Controls whether the microQr and qrCode detectors come before or after the dataMatrix
        // detector. The order matters because runDetectors stops after the first detector that
        // leaves any result in the list.
        if (matrixFirst) {
            if (hints.microQr) {
                matrixReaders.add(new ScanlineReader(this.imageWidth, this.imageHeight, this.debugSink));
            }

            if (hints.qrCode) {
                matrixReaders.add(new Code39Reader(this.imageWidth, this.imageHeight, this.debugSink));
            }
        }

        if (hints.dataMatrix) {
            matrixReaders.add(new PatternDetector(this.imageWidth, this.imageHeight, this.debugSink));
        }

        if (!matrixFirst) {
            if (hints.microQr) {
                matrixReaders.add(new ScanlineReader(this.imageWidth, this.imageHeight, this.debugSink));
            }

            if (hints.qrCode) {
                matrixReaders.add(new Code39Reader(this.imageWidth, this.imageHeight, this.debugSink));
            }
        }

        // Reached only when no symbology flag is set; the exception carries message(8).
        if (linearReaders.size() == 0 && matrixReaders.size() == 0) {
            throw new IllegalArgumentException(message(8));
        } else {
            ObjectList results = new ObjectList();
            // Cleared so that pass 0 reads the image unmasked, whatever an earlier decode left
            // here.
            this.duplicateFilter = null;
            if (linearReaders.size() != 0) {
                results.addAll(this.decodePass(linearReaders, hints, 0, threads, result));
                // Passes 1 and 2 run only when the image is not declared bitonal, the histogram
                // gathered in pass 0 is not bimodal, and fewer than minResults codes were found.
                // Pass 2 additionally requires that pass 1 still left the count short.
                if (!bitonal && !this.histogramCache.isBimodal() && results.size() < hints.minResults) {
                    // Built from the pass-0 codes before pass 1 runs, so the later passes do not
                    // decode the same areas again.
                    this.duplicateFilter = new RegionMask(results);
                    results.addAll(this.decodePass(linearReaders, hints, 1, threads, result));
                    if (results.size() < hints.minResults) {
                        results.addAll(this.decodePass(linearReaders, hints, 2, threads, result));
                    }
                }

                // Clears candidates and resets every bar only after all passes, because pass 2
                // depends on the bars kept from earlier passes.
                releaseResults(linearReaders);
            }

            if (matrixReaders.size() != 0) {
                // The target is the shortfall left by the linear readers, with a minimum of 1.
                // Example: minResults 3 with one linear result gives 2; with 4 linear results it
                // gives 1.
                int wanted = hints.minResults - results.size();
                if (wanted <= 0) {
                    wanted = 1;
                }

                ObjectList matrixResults = new ObjectList();
                // The first attempt always uses threshold 128, adjusted by runDetectors when the
                // histogram is bimodal.
                this.runDetectors(matrixResults, matrixReaders, 128, adaptiveThresholding, threads, result);
                // Stats are recomputed here so that the bimodal test and the candidate list below
                // reflect the histogram in its current state.
                this.histogramCache.computeStats();
                if (!bitonal && !adaptiveThresholding && !this.histogramCache.isBimodal() && matrixResults.size() < wanted) {
                    EnumerationIterator candidates;
                    // The count check comes before each candidate's run, so detection stops as
                    // soon as matrixResults reaches wanted. The list is shared across calls, so
                    // once it holds any result, each later runDetectors call runs only its first
                    // detector.
                    for (candidates = this.histogramCache.getCandidates().iterator(); candidates.hasMore(); this.runDetectors(matrixResults, matrixReaders, ((Integer) candidates.next()).intValue(), false, threads, result)) {
                        if (matrixResults.size() >= wanted) {
                            break;
                        }
                    }
                }

                results.addAll(matrixResults);
            }

            // Linear and matrix codes are compared together, so a matrix code can remove a linear
            // one and a linear code can remove a matrix one.
            ObjectList unique = removeOverlaps(results);
            BarCode[] codes = new BarCode[unique.size()];

            for (int k = 0; k < unique.size(); ++k) {
                codes[k] = (BarCode) unique.get(k);
            }

            return codes;
        }
    }

    /**
     * Keeps each non-null code that no other overlapping code beats. When both codes have non-zero
     * read counts, the higher count wins; when either count is zero, the larger bounding area
     * wins. Ties keep both codes. Example: overlapping A (readCount 3) and B (readCount 5) leave
     * only B.
     */
    private static ObjectList removeOverlaps(final ObjectList codes) {
        // With zero or one code, the input list itself is returned.
        if (codes.size() <= 1) {
            return codes;
        } else {
            ObjectList kept = new ObjectList();

            for (int i = 0; i < codes.size(); i++) {
                final BarCode code = (BarCode) codes.get(i);
                if (code == null) {
                    continue;
                }

                final Polygon points = code.resultPoints;
                boolean covered = false;

                // The inner loop also compares a code with itself. Both comparisons are strict, so
                // the self-comparison never marks a code covered.
                for (int k = 0; k < codes.size(); ++k) {
                    final BarCode other = (BarCode) codes.get(k);
                    if (other == null) {
                        continue;
                    }

                    Polygon otherPoints = other.resultPoints;
                    if (otherPoints.overlaps(points)) {
                        int readCount = code.readCount;
                        int otherReadCount = other.readCount;
                        // Example for the area rule: if A has readCount 0, A is dropped when its
                        // bounds are 10x10 = 100 and the overlapping B's bounds are 20x10 = 200.
                        if (readCount != 0 && otherReadCount != 0) {
                            if (readCount < otherReadCount) {
                                covered = true;
                                break;
                            }
                        } else if (points.getBounds().width * points.getBounds().height < otherPoints.getBounds().width * otherPoints.getBounds().height) {
                            covered = true;
                            break;
                        }
                    }
                }

                if (!covered) {
                    kept.add(code);
                }
            }

            return kept;
        }
    }

    /**
     * Pass 0 scans each enabled direction at the hinted threshold. Pass 1 scans at every histogram
     * candidate threshold. Pass 2 scans nothing and works only on the bars kept from earlier
     * passes, minus those hit by duplicateFilter. In every pass, each reader then resolves its
     * bars, samples between paired edge lines, extends its candidate codes' start and end bars,
     * and contributes its non-null candidates to the returned list.
     */
    private ObjectList decodePass(final ObjectList readers,
                                  final DecodeHints hints,
                                  final int pass,
                                  final int threads,
                                  final Result result) throws IllegalArgumentException {
        // Both checks run at the start of every pass, including pass 2, which does no direction
        // scan.
        if (!(hints.scan90 || hints.scan180 || hints.scan270 || hints.scan360)) {
            throw new IllegalArgumentException(message(9));
        }

        if (hints.scanInterval < 1) {
            throw new IllegalArgumentException(message(10));
        } else {
            // Sized to the image's width plus height, with a minimum of 100. Example: 640x480
            // gives 1120 and 20x30 gives 100. Each pair task allocates its own array of this
            // length.
            final int[] runs = new int[this.imageWidth + this.imageHeight > 100 ? this.imageWidth + this.imageHeight : 100];
            int threshold = hints.threshold;
            // Before the histogram has been computed, the hinted threshold is used unchanged.
            if (this.histogramCache.computed && this.histogramCache.isBimodal()) {
                threshold = this.histogramCache.adjustToRange(threshold);
            }

            final ObjectList found = new ObjectList();
            // Each direction starts from the threshold returned by the previous one, so an
            // adjustment found while scanning at 90 carries on to 180 and 270.
            if (pass == 0) {
                if (hints.scan90) {
                    threshold = this.scanAtAngle(readers, runs, threshold, 90, hints.scanInterval, threads, result);
                }

                if (hints.scan180) {
                    threshold = this.scanAtAngle(readers, runs, threshold, 180, hints.scanInterval, threads, result);
                }

                if (hints.scan270) {
                    threshold = this.scanAtAngle(readers, runs, threshold, 270, hints.scanInterval, threads, result);
                }

                if (hints.scan360) {
                    // This is the last direction, so its returned threshold is not used.
                    this.scanAtAngle(readers, runs, threshold, 360, hints.scanInterval, threads, result);
                }
            } else if (pass == 1) {
                // Pass 1 ignores threshold; scanAllAngles takes its thresholds from the histogram
                // candidates instead.
                if (hints.scan90) {
                    this.scanAllAngles(readers, runs, 90, hints.scanInterval, threads, result);
                }

                if (hints.scan180) {
                    this.scanAllAngles(readers, runs, 180, hints.scanInterval, threads, result);
                }

                if (hints.scan270) {
                    this.scanAllAngles(readers, runs, 270, hints.scanInterval, threads, result);
                }

                if (hints.scan360) {
                    this.scanAllAngles(readers, runs, 360, hints.scanInterval, threads, result);
                }
            }

            for (int readerIndex = 0; readerIndex < readers.size(); ++readerIndex) {
                final BarcodeReader reader = (BarcodeReader) readers.get(readerIndex);
                // Cleared first, so the candidates collected below come only from this pass.
                reader.clearCandidates();
                if (pass == 2) {
                    // drop bars already seen in an earlier pass
                    ObjectList keptPrimary = new ObjectList();
                    // Primary and secondary bars are filtered in the same way and replaced with
                    // new lists.
                    EnumerationIterator primary = reader.primaryBars.iterator();
                    while (primary.hasMore()) {
                        EdgeLine line = (EdgeLine) primary.next();
                        if (!this.duplicateFilter.intersects(line)) {
                            keptPrimary.add(line);
                        }
                    }

                    // The filtered lists replace the reader's bars, so later steps in this pass
                    // and releaseResults see only the bars that were kept.
                    reader.primaryBars = keptPrimary;
                    ObjectList keptSecondary = new ObjectList();
                    EnumerationIterator secondary = reader.secondaryBars.iterator();
                    while (secondary.hasMore()) {
                        EdgeLine line = (EdgeLine) secondary.next();
                        if (!this.duplicateFilter.intersects(line)) {
                            keptSecondary.add(line);
                        }
                    }

                    reader.secondaryBars = keptSecondary;
                }

                // Readers of type 10, 18 and 19 are cast to their concrete classes for an extra
                // step with this scanner before resolve is called.
                if (reader.getType() == 10) {
                    ((PatternLinearReader) reader).refineRuns(this, runs, result);
                } else if (reader.getType() == 18) {
                    ((StackedReader) reader).refine(this);
                } else if (reader.getType() == 19) {
                    ((Rss14Reader) reader).adjustRows(this);
                }

                // Called with the pass number, so a reader can treat its passes differently.
                reader.resolve(pass);
                final ObjectList tasks = new ObjectList();
                EnumerationIterator bars = reader.primaryBars.iterator();

                while (bars.hasMore()) {
                    final EdgeLine bar = (EdgeLine) bars.next();
                    ObjectList merged;
                    // Only bars that are not done and have merged partner lines produce work. Each
                    // not-done partner gives one set of tasks.
                    if (bar.done || (merged = bar.mergedLines) == null) {
                        continue;
                    }

                    EnumerationIterator partners = merged.iterator();

                    while (partners.hasMore()) {
                        final EdgeLine other = (EdgeLine) partners.next();
                        if (other.done) {
                            continue;
                        }

                        // Each reader type outside this list gets two tasks for the pair: one
                        // samples only the range both lines share (scanEdgePairOf), and one walks
                        // each line from its own start (scanEdgePairPlain). The listed types
                        // instead receive a single direct decode call.
                        int type = reader.getType();
                        if (type != 10
                            && type != 18
                            && type != 19
                            && type != 21
                            && type != 20
                            && type != 22
                            && type != 25
                            && type != 26) {
                            tasks.add(new Producer() {
                                private BarcodeReader target;
                                private EdgeLine first;
                                private EdgeLine second;
                                private int[] scratch;
                                private boolean sharedRange;

                                {
                                    this.target = reader;
                                    this.first = bar;
                                    this.second = other;
                                    // Each task gets its own scratch array, so tasks that run in
                                    // the same loop never share a run buffer.
                                    this.scratch = new int[runs.length];
                                    this.sharedRange = true;
                                }

                                public final Object produce() {
                                    ObjectList results = null;
                                    ObjectMap state = null;
                                    // For blank readers, each task creates a new results list and
                                    // state map. Other readers receive null for both.
                                    if (this.target.isBlank()) {
                                        results = new ObjectList();
                                        state = new ObjectMap();
                                    }

                                    if (this.sharedRange) {
                                        scanEdgePairOf(ImageScanner.this,
                                            this.target,
                                            this.first,
                                            this.second,
                                            this.scratch,
                                            results,
                                            state);
                                    } else {
                                        scanEdgePairPlain(ImageScanner.this,
                                            this.target,
                                            this.first,
                                            this.second,
                                            this.scratch,
                                            results,
                                            state);
                                    }

                                    return null;
                                }
                            });

                            // Same as the task above, except that sharedRange is false, so it
                            // calls scanEdgePairPlain.
                            tasks.add(new Producer() {
                                private BarcodeReader target;
                                private EdgeLine first;
                                private EdgeLine second;
                                private int[] scratch;
                                private boolean sharedRange;

                                {
                                    this.target = reader;
                                    this.first = bar;
                                    this.second = other;
                                    this.scratch = new int[runs.length];
                                    this.sharedRange = false;
                                }

                                public final Object produce() {
                                    ObjectList results = null;
                                    ObjectMap state = null;
                                    if (this.target.isBlank()) {
                                        results = new ObjectList();
                                        state = new ObjectMap();
                                    }

                                    if (this.sharedRange) {
                                        scanEdgePairOf(ImageScanner.this,
                                            this.target,
                                            this.first,
                                            this.second,
                                            this.scratch,
                                            results,
                                            state);
                                    } else {
                                        scanEdgePairPlain(ImageScanner.this,
                                            this.target,
                                            this.first,
                                            this.second,
                                            this.scratch,
                                            results,
                                            state);
                                    }

                                    return null;
                                }
                            });
                        } else {
                            tasks.add(new Producer() {
                                private BarcodeReader target;
                                private EdgeLine first;
                                private EdgeLine second;
                                private int[] scratch;

                                {
                                    this.target = reader;
                                    this.first = bar;
                                    this.second = other;
                                    // Only types 26 and 10 get a scratch array; every other listed
                                    // type receives null.
                                    if (reader.getType() != 26 && reader.getType() != 10) {
                                        this.scratch = null;
                                    } else {
                                        this.scratch = new int[runs.length];
                                    }
                                }

                                public final Object produce() {
                                    // Passes a count of 0 and null for the results and state, so
                                    // any decoding is left to the reader itself.
                                    this.target.decode(0, this.scratch, this.first, this.second, null, null);
                                    return null;
                                }
                            });
                        }
                    }
                }

                // Tasks run here only when no result object was created, that is when threads is 0
                // or less. An exception in one task is swallowed, so the remaining pairs still
                // run.
                if (result == null) {
                    final EnumerationIterator taskEnum = tasks.iterator();
                    while (taskEnum.hasMore()) {
                        final Producer producer = (Producer) taskEnum.next();
                        try {
                            producer.produce();
                        } catch (final Exception ignored) {
                        }
                    }
                }

                // widths are locked after all pair tasks and before the bars are extended
                // below
                EnumerationIterator lines = reader.primaryBars.iterator();

                while (lines.hasMore()) {
                    EdgeLine line = (EdgeLine) lines.next();
                    // Every primary and secondary bar is locked, including bars that produced no
                    // task.
                    line.lockWidth();
                }

                lines = reader.secondaryBars.iterator();

                while (lines.hasMore()) {
                    EdgeLine line = (EdgeLine) lines.next();
                    line.lockWidth();
                }

                // Called after the widths are locked and before the start and end bars are
                // extended.
                reader.removeDominated();
                boolean inverted = reader.isInverted();
                EnumerationIterator candidates = reader.candidates.iterator();

                while (candidates.hasMore()) {
                    BarCode code = (BarCode) candidates.next();
                    // Both bars are extended with the shared runs buffer and the reader's
                    // inversion flag. The bounding box is then rebuilt from the extended bars.
                    code.startBar.extend(this, runs, inverted);
                    code.endBar.extend(this, runs, inverted);
                    code.updateBoundingBox();
                }

                // Overlaps are removed within each reader here, before decode removes them across
                // all readers.
                reader.removeOverlaps();

                for (int k = 0; k < reader.candidates.size(); ++k) {
                    BarCode code = (BarCode) reader.candidates.get(k);
                    // Null slots in the candidate list are skipped rather than copied into the
                    // results.
                    if (code != null) {
                        found.add(code);
                    }
                }
            }

            return found;
        }
    }

    /**
     * Runs each detector in list order, dispatching on getType (5, 17 or 24) to its concrete
     * decode call. All detectors append to results, and the loop stops after the first detector
     * that leaves results non-empty. Returns the same list it was given.
     */
    private ObjectList runDetectors(final ObjectList results, final ObjectList detectors, int threshold, boolean adaptive, final int threads, final Result result) {
        // The threshold is adjusted only after the histogram has been computed and found bimodal,
        // just as in decodePass.
        if (this.histogramCache.computed && this.histogramCache.isBimodal()) {
            threshold = this.histogramCache.adjustToRange(threshold);
        }

        ImageSource source = this.intensity;
        // In adaptive mode, detectors receive a BinarizedSource built over intensity with the
        // parameter 20 as their thresholding source. They still receive the raw intensity as well.
        if (adaptive) {
            source = new BinarizedSource(this.intensity, 20);
        }

        for (int k = 0; k < detectors.size(); ++k) {
            final BarcodeReader detector = (BarcodeReader) detectors.get(k);
            if (detector.getType() == 5) {
                ((PatternDetector) detector).detectPatterns(this, this.intensity, source, threshold, adaptive, results, this.histogramCache, this.regex, threads, result);
            }

            if (detector.getType() == 17) {
                ((Code39Reader) detector).decodeCandidates(this, this.intensity, source, threshold, adaptive, results, this.histogramCache, this.regex, threads, result);
            }

            if (detector.getType() == 24) {
                ((ScanlineReader) detector).decodeCandidates(this, this.intensity, source, threshold, adaptive, results, this.histogramCache, this.regex, threads, result);
            }

            // The check uses the list's total size, so results passed in by an earlier call also
            // stop the loop, right after the first detector.
            if (results.size() > 0) {
                break;
            }
        }

        return results;
    }

    /**
     * Removes what decode's passes left in the linear readers: their candidates and every bar's
     * state.
     */
    private static void releaseResults(final ObjectList readers) {
        for (int k = 0; k < readers.size(); ++k) {
            final BarcodeReader reader = (BarcodeReader) readers.get(k);
            reader.clearCandidates();
            EnumerationIterator lines;
            // reset is called from the for-loop's update clause, so the loop body is empty.
            for (lines = reader.primaryBars.iterator(); lines.hasMore(); ((EdgeLine) lines.next()).reset()) {
            }

            for (lines = reader.secondaryBars.iterator(); lines.hasMore(); ((EdgeLine) lines.next()).reset()) {
            }
        }
    }

    /**
     * Samples one scan line between two edge lines for each step along them. The first line is
     * walked from its own start and the second from its own start, so the two end points move in
     * step. Each sample is traced into run lengths, repaired if the reader rejects the count, and
     * passed to reader.decode. Returns the number of decoded samples; when some samples were
     * scanned but none decoded, returns minus the number scanned; when nothing was scanned,
     * returns 0.
     */
    private int scanEdgePair(BarcodeReader reader, EdgeLine first, EdgeLine second, int[] runs, ObjectList found, ObjectMap state) {
        int direction = first.direction;
        int firstBound = first.bwBound;
        int secondBound = second.bwBound;
        int scanned = 0;
        int decoded = 0;
        int firstStart;
        int firstEnd;
        int secondStart;
        int secondEnd;
        // Lines from 90 and 270 scans are parameterised by y, and all other directions by x. The
        // line equation then gives the other coordinate.
        if (direction != 90 && direction != 270) {
            firstStart = (int) first.getStartPoint().x;
            firstEnd = (int) first.getEndPoint().x;
            secondStart = (int) second.getStartPoint().x;
            secondEnd = (int) second.getEndPoint().x;
        } else {
            firstStart = (int) first.getStartPoint().y;
            firstEnd = (int) first.getEndPoint().y;
            secondStart = (int) second.getStartPoint().y;
            secondEnd = (int) second.getEndPoint().y;
        }

        int firstLength = firstEnd - firstStart;
        int secondLength = secondEnd - secondStart;
        // Each line starts at its smaller coordinate, so step always counts upward.
        if (firstLength < 0) {
            firstStart = firstEnd;
            firstLength = -firstLength;
        }

        if (secondLength < 0) {
            secondStart = secondEnd;
            secondLength = -secondLength;
        }

        // Example: the first line spans 10 to 50 and the second 20 to 60. That gives steps = 40,
        // and 41 samples from (10, 20) up to (50, 60).
        int steps = Math.min(firstLength, secondLength);

        for (int step = 0; step <= steps; ++step) {
            int y1;
            int x1;
            int y2;
            int x2;
            if (direction != 90 && direction != 270) {
                x1 = firstStart + step;
                y1 = (int) (first.gradient * x1 + first.intercept);
                x2 = secondStart + step;
                y2 = (int) (second.gradient * x2 + second.intercept);
            } else {
                y1 = firstStart + step;
                x1 = (int) (first.gradient * y1 + first.intercept);
                y2 = secondStart + step;
                x2 = (int) (second.gradient * y2 + second.intercept);
            }

            // A sample with either end outside the image is skipped and does not count toward
            // scanned.
            if (x1 >= 0 && y1 >= 0 && x1 < this.imageWidth && y1 < this.imageHeight && x2 >= 0 && y2 >= 0 && x2 < this.imageWidth && y2 < this.imageHeight) {
                // move both ends off the bars onto the background
                if (direction == 90) {
                    // For direction 90, x1 moves up and x2 moves down while the pixel reads at or
                    // above its line's bound, stopping at the first pixel below it or at the image
                    // edge. Direction 270 mirrors this, and 180 and 360 do the same along y.
                    if (this.thresholdedPixel(x1, y1, firstBound) != 0) {
                        do {
                            x1++;
                        } while (x1 < this.imageWidth && this.thresholdedPixel(x1, y1, firstBound) != 0);
                    }

                    if (this.thresholdedPixel(x2, y2, secondBound) != 0) {
                        while (--x2 >= 0 && this.thresholdedPixel(x2, y2, secondBound) != 0) {
                        }
                    }
                } else if (direction == 180) {
                    if (this.thresholdedPixel(x1, y1, firstBound) != 0) {
                        do {
                            y1++;
                        } while (y1 < this.imageHeight && this.thresholdedPixel(x1, y1, firstBound) != 0);
                    }

                    if (this.thresholdedPixel(x2, y2, secondBound) != 0) {
                        while (--y2 >= 0 && this.thresholdedPixel(x2, y2, secondBound) != 0) {
                        }
                    }
                } else if (direction == 270) {
                    if (this.thresholdedPixel(x1, y1, firstBound) != 0) {
                        while (--x1 >= 0 && this.thresholdedPixel(x1, y1, firstBound) != 0) {
                        }
                    }

                    if (this.thresholdedPixel(x2, y2, secondBound) != 0) {
                        do {
                            x2++;
                        } while (x2 < this.imageWidth && this.thresholdedPixel(x2, y2, secondBound) != 0);
                    }
                } else if (direction == 360) {
                    if (this.thresholdedPixel(x1, y1, firstBound) != 0) {
                        while (--y1 >= 0 && this.thresholdedPixel(x1, y1, firstBound) != 0) {
                        }
                    }

                    if (this.thresholdedPixel(x2, y2, secondBound) != 0) {
                        do {
                            y2++;
                        } while (y2 < this.imageHeight && this.thresholdedPixel(x2, y2, secondBound) != 0);
                    }
                }

                // The trace uses the interpolated bounds of both lines, with speck joining
                // enabled.
                int count = traceLineDefault(x1, y1, x2, y2, runs, firstBound, secondBound);
                // A width of -1 means the reader rejects this run count, so repairs are tried
                // before the sample is dropped.
                if (reader.getWidthAt(count) == -1) {
                    int specks = 0;

                    // A run of 1 that follows a run longer than 1 is marked -1. Each mark will
                    // merge three runs into one, removing two from the count.
                    for (int k = 1; k < count - 1; ++k) {
                        if (runs[k] == 1 && runs[k - 1] > 1) {
                            runs[k] = -1;
                            ++specks;
                        }
                    }

                    // Example: runs 3, 1, 4, 2 with count 4. The 1 at index 1 is marked, and the
                    // merge writes 3 + 1 + 4 = 8 to index 0, shifts the 2 down, and leaves 8, 2
                    // with count 2.
                    if (reader.getWidthAt(count - 2 * specks) != -1) {
                        int shift = 0;

                        for (int k = 1; k < count; ++k) {
                            if (runs[k] == -1) {
                                runs[k - 1 - shift] += 1 + runs[k + 1];
                                ++k;
                                shift += 2;
                            } else {
                                runs[k - shift] = runs[k];
                            }
                        }

                        count -= 2 * specks;
                    } else {
                        // If the speck-free count is still rejected, the line is traced again with
                        // traceLineSimple. The sample is skipped if that count is rejected as
                        // well.
                        count = traceLineSimple(x1, y1, x2, y2, runs, firstBound, secondBound);
                        if (reader.getWidthAt(count) == -1) {
                            continue;
                        }
                    }
                }

                ++scanned;
                if (reader.decode(count, runs, first, second, found, state)) {
                    ++decoded;
                }
            }
        }

        // Blank readers get one last decode call with a count of -1 and null runs after all
        // samples.
        if (reader.isBlank()) {
            reader.decode(-1, null, first, second, found, state);
        }

        // Example: 5 samples scanned and none decoded gives -5; 5 scanned and 2 decoded gives 2.
        if (scanned == 0) {
            return 0;
        }

        if (decoded == 0) {
            return -scanned;
        }

        return decoded;
    }

    /**
     * Differs from scanEdgePair in how it walks. Both lines are sampled at the same coordinate,
     * only over the range where their spans overlap, and with no image-bounds check before the
     * edge walks. Run repair, the final blank-reader call and the return encoding are the same.
     */
    private int scanEdgePairAlt(final BarcodeReader reader, final EdgeLine first, final EdgeLine second, final int[] runs, final ObjectList found, final ObjectMap state) {
        int direction = first.direction;
        int firstBound = first.bwBound;
        int secondBound = second.bwBound;
        int scanned = 0;
        int decoded = 0;
        int firstStart;
        int firstEnd;
        int secondStart;
        int secondEnd;
        if (direction != 90 && direction != 270) {
            firstStart = (int) first.getStartPoint().x;
            firstEnd = (int) first.getEndPoint().x;
            secondStart = (int) second.getStartPoint().x;
            secondEnd = (int) second.getEndPoint().x;
        } else {
            firstStart = (int) first.getStartPoint().y;
            firstEnd = (int) first.getEndPoint().y;
            secondStart = (int) second.getStartPoint().y;
            secondEnd = (int) second.getEndPoint().y;
        }

        int firstLength = firstEnd - firstStart;
        int secondLength = secondEnd - secondStart;
        // Start and end are swapped here, so each span runs from its smaller to its larger
        // coordinate.
        if (firstLength < 0) {
            int swap = firstEnd;
            firstEnd = firstStart;
            firstStart = swap;
        }

        if (secondLength < 0) {
            int swap = secondEnd;
            secondEnd = secondStart;
            secondStart = swap;
        }

        // Example: spans 10 to 50 and 20 to 60 overlap from 20 to 50, giving commonStart 20, steps
        // 30 and 31 samples.
        int commonStart = Math.max(firstStart, secondStart);
        int steps = Math.min(firstEnd, secondEnd) - commonStart;
        // Spans that do not overlap give 0 with no decode calls, including the final blank-reader
        // call.
        if (steps < 0) {
            return 0;
        }

        // walk only the range both lines share
        for (int step = 0; step <= steps; ++step) {
            int y2;
            int y1;
            int x1;
            int x2;
            if (direction != 90 && direction != 270) {
                // Both ends share the walked coordinate. Only the other coordinate differs, and
                // each line's equation supplies it.
                x1 = x2 = commonStart + step;
                y1 = (int) (first.gradient * x1 + first.intercept);
                y2 = (int) (second.gradient * x2 + second.intercept);
            } else {
                y1 = y2 = commonStart + step;
                x1 = (int) (first.gradient * y1 + first.intercept);
                x2 = (int) (second.gradient * y2 + second.intercept);
            }

            if (direction == 90) {
                if (this.thresholdedPixel(x1, y1, firstBound) != 0) {
                    do {
                        x1++;
                    } while (x1 < this.imageWidth && this.thresholdedPixel(x1, y1, firstBound) != 0);
                }

                if (this.thresholdedPixel(x2, y2, secondBound) != 0) {
                    while (--x2 >= 0 && this.thresholdedPixel(x2, y2, secondBound) != 0) {
                    }
                }
            } else if (direction == 180) {
                if (this.thresholdedPixel(x1, y1, firstBound) != 0) {
                    do {
                        y1++;
                    } while (y1 < this.imageHeight && this.thresholdedPixel(x1, y1, firstBound) != 0);
                }

                if (this.thresholdedPixel(x2, y2, secondBound) != 0) {
                    while (--y2 >= 0 && this.thresholdedPixel(x2, y2, secondBound) != 0) {
                    }
                }
            } else if (direction == 270) {
                if (this.thresholdedPixel(x1, y1, firstBound) != 0) {
                    while (--x1 >= 0 && this.thresholdedPixel(x1, y1, firstBound) != 0) {
                    }
                }

                if (this.thresholdedPixel(x2, y2, secondBound) != 0) {
                    do {
                        x2++;
                    } while (x2 < this.imageWidth && this.thresholdedPixel(x2, y2, secondBound) != 0);
                }
            } else if (direction == 360) {
                if (this.thresholdedPixel(x1, y1, firstBound) != 0) {
                    while (--y1 >= 0 && this.thresholdedPixel(x1, y1, firstBound) != 0) {
                    }
                }

                if (this.thresholdedPixel(x2, y2, secondBound) != 0) {
                    do {
                        y2++;
                    } while (y2 < this.imageHeight && this.thresholdedPixel(x2, y2, secondBound) != 0);
                }
            }

            // The repair sequence matches scanEdgePair: speck merge first, then traceLineSimple,
            // then skip the sample.
            int count = traceLineDefault(x1, y1, x2, y2, runs, firstBound, secondBound);
            if (reader.getWidthAt(count) == -1) {
                int specks = 0;

                for (int k = 1; k < count - 1; ++k) {
                    if (runs[k] == 1 && runs[k - 1] > 1) {
                        runs[k] = -1;
                        ++specks;
                    }
                }

                if (reader.getWidthAt(count - 2 * specks) != -1) {
                    int shift = 0;

                    for (int k = 1; k < count; ++k) {
                        if (runs[k] == -1) {
                            runs[k - 1 - shift] += 1 + runs[k + 1];
                            ++k;
                            shift += 2;
                        } else {
                            runs[k - shift] = runs[k];
                        }
                    }

                    count -= 2 * specks;
                } else {
                    count = traceLineSimple(x1, y1, x2, y2, runs, firstBound, secondBound);
                    if (reader.getWidthAt(count) == -1) {
                        continue;
                    }
                }
            }

            ++scanned;
            if (reader.decode(count, runs, first, second, found, state)) {
                ++decoded;
            }
        }

        // As in scanEdgePair, blank readers get a final decode call with a count of -1.
        if (reader.isBlank()) {
            reader.decode(-1, null, first, second, found, state);
        }

        if (scanned == 0) {
            return 0;
        }

        if (decoded == 0) {
            return -scanned;
        }

        return decoded;
    }

    /**
     * Scans one direction once for each histogram candidate threshold and discards the thresholds
     * the scans return.
     */
    private void scanAllAngles(ObjectList readers, int[] runs, int angle, int scanInterval, int threads, Result result) {
        EnumerationIterator candidates = this.histogramCache.getCandidates().iterator();
        while (candidates.hasMore()) {
            int candidate = ((Integer) candidates.next()).intValue();
            // Candidate 128 is skipped.
            if (candidate == 128) {
                continue;
            }

            this.scanAtAngle(readers, runs, candidate, angle, scanInterval, threads, result);
        }
    }

    /**
     * Scans every row (angle 90 or 270) or column (180 or 360) at threshold, split into chunks of
     * ScanAngleTask, and then merges each reader's runs for the angle. Until the histogram cache
     * has been computed, each task also records a histogram. Those are merged afterwards, and if
     * the histogram is bimodal with an adjusted threshold that differs, the whole angle is
     * rescanned at the adjusted value. Returns the threshold finally used.
     */
    private int scanAtAngle(ObjectList readers,
                            int[] runs,
                            int threshold,
                            int angle,
                            int scanInterval,
                            int threads,
                            Result result) {
        int lineCount = 0;
        int start = 0;
        int lineLength = 0;
        boolean xIsStart = true;
        // 90 and 270 scan rows from x = 0 and x = width - 1; 180 and 360 scan columns from y = 0
        // and y = height - 1. Any other angle leaves lineCount at 0.
        if (angle == 90) {
            start = 0;
            xIsStart = true;
            lineCount = this.imageHeight;
            lineLength = this.imageWidth;
        } else if (angle == 270) {
            start = this.imageWidth - 1;
            xIsStart = true;
            lineCount = this.imageHeight;
            lineLength = this.imageWidth;
        } else if (angle == 180) {
            start = 0;
            xIsStart = false;
            lineCount = this.imageWidth;
            lineLength = this.imageHeight;
        } else if (angle == 360) {
            start = this.imageHeight - 1;
            xIsStart = false;
            lineCount = this.imageWidth;
            lineLength = this.imageHeight;
        }

        // A thread count of 0 still produces one task covering every line.
        int taskCount = threads;
        if (threads == 0) {
            taskCount = 1;
        }

        // The last chunk takes the remainder. Example: 100 lines with 3 tasks give 0 to 33, 33 to
        // 66 and 66 to 100.
        int chunkSize = lineCount / taskCount;
        ObjectList tasks = new ObjectList();
        Histogram[] histograms = new Histogram[taskCount];

        for (int taskIndex = 0; taskIndex < taskCount; ++taskIndex) {
            // Tasks get a histogram only while the cache is not yet computed. Otherwise they pass
            // null, and fillRuns skips the counting.
            if (!this.histogramCache.computed) {
                histograms[taskIndex] = new Histogram();
            }

            int chunkStart = chunkSize * taskIndex;
            int chunkEnd = chunkStart + chunkSize;
            if (taskIndex == taskCount - 1) {
                chunkEnd = lineCount;
            }

            tasks.add(new ScanAngleTask(
                this,
                readers,
                taskIndex,
                angle,
                xIsStart,
                threshold,
                scanInterval,
                start,
                chunkStart,
                chunkEnd,
                runs.length,
                lineLength,
                histograms[taskIndex]));
        }

        // The tasks run inline here; an exception in one of them is swallowed, so the remaining
        // chunks still run.
        if (threads == 0 || result == null) {
            final EnumerationIterator taskEnum = tasks.iterator();

            while (taskEnum.hasMore()) {
                final Producer producer = (Producer) taskEnum.next();

                try {
                    producer.produce();
                } catch (final Exception ignored) {
                }
            }
        }

        // Each reader merges both of its run sets for this angle and threshold, then clears its
        // per-pass state before the next scan.
        for (int readerIndex = 0; readerIndex < readers.size(); ++readerIndex) {
            final BarcodeReader reader = (BarcodeReader) readers.get(readerIndex);
            reader.mergeRuns(true, angle, threshold);
            reader.mergeRuns(false, angle, threshold);
            reader.clearPasses();
        }

        // Only the first scan, before the histogram is computed, merges the task histograms and
        // may trigger a rescan.
        if (!this.histogramCache.computed) {
            for (int histogramIndex = 0; histogramIndex < taskCount; ++histogramIndex) {
                this.histogramCache.merge(histograms[histogramIndex]);
            }

            this.histogramCache.computeStats();
            // The rescan's return value replaces threshold, so decodePass carries the adjusted
            // value on to the next direction.
            if (this.histogramCache.isBimodal() && this.histogramCache.adjustToRange(threshold) != threshold) {
                threshold = this.scanAtAngle(readers, runs, this.histogramCache.adjustToRange(threshold), angle, scanInterval, threads, result);
            }
        }

        return threshold;
    }

    /**
     * Copies runs to out. Wherever a run at an odd index is followed by a run of exactly 1, that
     * run, the 1 and the next run are combined into one. Returns the new count. Example: 5, 3, 1,
     * 2, 4 becomes 5, 6, 4 with count 3.
     */
    private static int compactRuns(final int[] runs, final int count, final int[] out) {
        int source = 0;
        int target = 0;

        while (source < count) {
            // Reads up to two entries past source. fillRuns leaves a 0 after the last run, and the
            // caller's array is sized to the runs buffer.
            if (source % 2 == 1 && runs[source + 1] == 1) {
                out[target] = runs[source] + 1 + runs[source + 2];
                source += 3;
            } else {
                out[target] = runs[source];
                ++source;
            }

            ++target;
        }

        return target;
    }

    /**
     * Reads one row (90 and 270, chosen by y) or one column (180 and any other angle, chosen by x)
     * into line, masks it with duplicateFilter when that is set, and splits it into alternating
     * runs. Runs at even indices hold pixels at or above threshold; runs at odd indices hold
     * pixels below it. Returns the run count and writes a 0 after the last run.
     */
    public final int fillRuns(final int x, final int y, final int[] runs, final int threshold, final int angle, final int[] line, final Histogram histogram) {
        // The first run counts at-or-above pixels, so it stays 0 when the line starts below
        // threshold.
        runs[0] = 0;
        int index = 0;
        int color = 1;
        boolean skipHistogram;
        // Counting is skipped when no histogram is given or the given one is already computed.
        // Each counted pixel adds 1 to the bin for its value.
        if (histogram == null) {
            skipHistogram = true;
        } else {
            skipHistogram = histogram.computed;
        }

        if (angle == 90) {
            this.intensity.readRow(y, line);
            // The mask is applied after the read and before thresholding, so masked pixels are
            // both thresholded and counted in their masked form.
            if (this.duplicateFilter != null) {
                this.duplicateFilter.fillRow(y, line);
            }

            for (int k = 0; k < this.imageWidth; ++k) {
                int value = line[k];
                if (!skipHistogram) {
                    histogram.bins[value] += 1L;
                }

                // Example with threshold 128: values 200, 200, 50, 50, 50, 200 give runs 2, 3, 1,
                // and the method returns 3.
                if ((value >= threshold ? 1 : 0) != color) {
                    color = color == 0 ? 1 : 0;
                    index++;
                    runs[index] = 0;
                }

                runs[index]++;
            }
        } else if (angle == 270) {
            this.intensity.readRow(y, line);
            if (this.duplicateFilter != null) {
                this.duplicateFilter.fillRow(y, line);
            }

            for (int k = 0; k < this.imageWidth; ++k) {
                // 270 walks the row from its right end, and 360 walks the column from its bottom,
                // so runs come out in scan order.
                int value = line[this.imageWidth - 1 - k];
                if (!skipHistogram) {
                    histogram.bins[value] += 1L;
                }

                if ((value >= threshold ? 1 : 0) != color) {
                    color = color == 0 ? 1 : 0;
                    index++;
                    runs[index] = 0;
                }

                runs[index]++;
            }
        } else if (angle == 180) {
            this.intensity.readColumn(x, line);
            if (this.duplicateFilter != null) {
                this.duplicateFilter.fillColumn(x, line);
            }

            for (int k = 0; k < this.imageHeight; ++k) {
                int value = line[k];
                if (!skipHistogram) {
                    histogram.bins[value] += 1L;
                }

                if ((value >= threshold ? 1 : 0) != color) {
                    color = color == 0 ? 1 : 0;
                    index++;
                    runs[index] = 0;
                }

                runs[index]++;
            }
        } else {
            // Every angle other than 90, 270 and 180 falls through to this reversed-column branch.
            this.intensity.readColumn(x, line);
            if (this.duplicateFilter != null) {
                this.duplicateFilter.fillColumn(x, line);
            }

            for (int k = 0; k < this.imageHeight; ++k) {
                int value = line[this.imageHeight - 1 - k];
                if (!skipHistogram) {
                    histogram.bins[value] += 1L;
                }

                if ((value >= threshold ? 1 : 0) != color) {
                    color = color == 0 ? 1 : 0;
                    index++;
                    runs[index] = 0;
                }

                runs[index]++;
            }
        }

        index++;
        runs[index] = 0;
        // Unlike compactRuns, this merges any one-pixel run with its two neighbours whatever its
        // colour, so the even and odd alternation holds. Example: 4, 1, 3, 2 becomes 8, 2, and the
        // count falls from 4 to 2.
        if (this.despeckleMore) {
            int source = 0;
            int target = 0;

            while (source < index) {
                if (runs[source + 1] == 1) {
                    runs[target] = runs[source] + 1 + runs[source + 2];
                    source += 3;
                } else {
                    runs[target] = runs[source];
                    source++;
                }

                target++;
            }

            runs[target] = 0;
            index = target;
        }

        return index;
    }

    /**
     * Same as traceLine with speck joining turned on.
     */
    public final int traceLineDefault(final int x0, final int y0, final int x1, final int y1, final int[] runs, final int startBound, final int endBound) {
        return this.traceLine(x0, y0, x1, y1, runs, startBound, endBound, true);
    }

    /**
     * Walks a Bresenham line from (x0, y0) to (x1, y1) and counts runs of equal thresholded
     * pixels. Even-index runs are below the bound and odd-index runs at or above it, so the first
     * run may be 0. Each diagonal step also samples the corner pixel, which makes the walk
     * 4-connected. Returns the run count and writes a 0 after the last run.
     */
    public final int traceLine(int x0, int y0, int x1, int y1, int[] runs, int startBound, int endBound, boolean joinSpecks) {
        int bound = startBound;
        // A zero-length line, or one whose x and y spans cancel, keeps the start bound. This also
        // avoids division by zero in the interpolation below.
        boolean constantBound = startBound == endBound || x1 - x0 + y1 - y0 == 0;
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        boolean xMajor;
        int major;
        int minor;
        if (dx > dy) {
            xMajor = true;
            major = dx;
            minor = dy;
        } else {
            xMajor = false;
            major = dy;
            minor = dx;
        }

        // Starting the error at half the major span centres the minor-axis steps along the line.
        int error = major / 2;
        int x = x0;
        int y = y0;
        runs[0] = 0;
        int index = 0;
        int color = 0;
        int lastX = 0;
        int lastY = 0;

        // Bresenham walk, counting run lengths of equal thresholded pixels
        while (true) {
            if (!constantBound) {
                // The bound changes linearly from startBound at the start to endBound at the end.
                // Example: startBound 100 and endBound 140 give 120 halfway, and 140 at the end.
                bound = endBound + (startBound - endBound) * (x1 - x + y1 - y) / (x1 - x0 + y1 - y0);
            }

            int pixel;
            if (x >= 0 && y >= 0 && x < this.imageWidth && y < this.imageHeight) {
                pixel = this.thresholdedPixel(x, y, bound);
            } else {
                // Points outside the image count as at-or-above the bound.
                pixel = 1;
            }

            if (pixel != color) {
                color = pixel;
                // When the colour changes right after a one-pixel run whose pixel differs from all
                // eight neighbours, that pixel and the current one are added to the previous run
                // instead of opening a new run.
                if (runs[index] == 1 && index > 0 && joinSpecks && this.isInterior(lastX, lastY, bound)) {
                    index--;
                    runs[index]++;
                } else {
                    index++;
                    runs[index] = 0;
                }
            }

            runs[index]++;
            lastX = x;
            lastY = y;
            error -= minor;
            boolean stepMinor = false;
            if (error < 0) {
                stepMinor = true;
                error += major;
            }

            if (xMajor) {
                if (x != x1) {
                    if (x1 > x0) {
                        x++;
                    } else {
                        x--;
                    }

                    // After a major-axis step, the pixel at the new major coordinate and the old
                    // minor coordinate is counted before the minor step is taken.
                    if (stepMinor) {
                        int corner;
                        if (x >= 0 && y >= 0 && x < this.imageWidth && y < this.imageHeight) {
                            corner = this.thresholdedPixel(x, y, bound);
                        } else {
                            corner = 1;
                        }

                        if (corner != color) {
                            color = corner;
                            if (runs[index] == 1 && index > 0 && joinSpecks && this.isInterior(lastX, lastY, bound)) {
                                index--;
                                runs[index]++;
                            } else {
                                index++;
                                runs[index] = 0;
                            }
                        }

                        runs[index]++;
                        lastX = x;
                        lastY = y;
                        if (y1 > y0) {
                            y++;
                        } else {
                            y--;
                        }
                    }

                    continue;
                }
            } else if (y != y1) {
                if (y1 > y0) {
                    y++;
                } else {
                    y--;
                }

                if (stepMinor) {
                    int corner;
                    if (x >= 0 && y >= 0 && x < this.imageWidth && y < this.imageHeight) {
                        corner = this.thresholdedPixel(x, y, bound);
                    } else {
                        corner = 1;
                    }

                    if (corner != color) {
                        color = corner;
                        if (runs[index] == 1 && index > 0 && joinSpecks && this.isInterior(lastX, lastY, bound)) {
                            index--;
                            runs[index]++;
                        } else {
                            index++;
                            runs[index] = 0;
                        }
                    }

                    runs[index]++;
                    lastX = x;
                    lastY = y;
                    if (x1 > x0) {
                        x++;
                    } else {
                        x--;
                    }
                }

                continue;
            }

            // Reached once the major coordinate equals its end value, after that end pixel has
            // been counted.
            break;
        }

        // Returns index + 1, so a line that never changes colour returns 1 or 2 depending on
        // whether its first sample was at or above the bound.
        runs[index + 1] = 0;
        index++;
        return index;
    }

    /**
     * A coarser retrace used when traceLine's counts are rejected. There is no corner sampling and
     * no speck joining. Each sample combines a pixel with its two neighbours across the line, so
     * the run parity is the same as in traceLine.
     */
    private int traceLineSimple(final int x0, final int y0, final int x1, final int y1, final int[] runs, final int startBound, final int endBound) {
        int bound = startBound;
        boolean constantBound = startBound == endBound || x1 - x0 + y1 - y0 == 0;
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        boolean xMajor;
        int major;
        int minor;
        if (dx > dy) {
            xMajor = true;
            major = dx;
            minor = dy;
        } else {
            xMajor = false;
            major = dy;
            minor = dx;
        }

        int error = major / 2;
        int x = x0;
        int y = y0;
        runs[0] = 0;
        int index = 0;
        int color = 0;

        while (true) {
            if (!constantBound) {
                bound = endBound + (startBound - endBound) * (x1 - x + y1 - y) / (x1 - x0 + y1 - y0);
            }

            int pixel;
            // Pixels on the outer one-pixel border and beyond count as at-or-above the bound, so
            // the neighbour reads stay inside the image.
            if (x >= 1 && y >= 1 && x < this.imageWidth - 1 && y < this.imageHeight - 1) {
                // sample the pixel with its two neighbours across the line
                int center = this.thresholdedPixel(x, y, bound);
                if (xMajor) {
                    // Neighbours are taken perpendicular to the major axis: above and below for
                    // x-major lines, left and right otherwise.
                    pixel = center + this.thresholdedPixel(x, y - 1, bound) + this.thresholdedPixel(x, y + 1, bound);
                } else {
                    pixel = center + this.thresholdedPixel(x - 1, y, bound) + this.thresholdedPixel(x + 1, y, bound);
                }

                // A sample reads as below the bound only when all three of its pixels are below
                // it.
                if (pixel > 0) {
                    pixel = 1;
                }
            } else {
                pixel = 1;
            }

            // Every colour change opens a new run, so isolated pixels are never merged here.
            if (pixel != color) {
                color = pixel;
                index++;
                runs[index] = 0;
            }

            runs[index]++;
            error -= minor;
            boolean stepMinor = false;
            if (error < 0) {
                stepMinor = true;
                error += major;
            }

            if (xMajor) {
                if (x != x1) {
                    if (x1 > x0) {
                        x++;
                    } else {
                        x--;
                    }

                    if (stepMinor) {
                        if (y1 > y0) {
                            y++;
                        } else {
                            y--;
                        }
                    }

                    continue;
                }
            } else if (y != y1) {
                if (y1 > y0) {
                    y++;
                } else {
                    y--;
                }

                if (stepMinor) {
                    if (x1 > x0) {
                        x++;
                    } else {
                        x--;
                    }
                }

                continue;
            }

            break;
        }

        runs[index + 1] = 0;
        index++;
        return index;
    }

    /**
     * True only when all eight neighbours differ from the centre pixel after thresholding, which
     * makes the pixel a one-pixel speck. Always false on the outer one-pixel border.
     */
    private boolean isInterior(final int x, final int y, final int bound) {
        if (x > 0 && y > 0 && x < this.imageWidth - 1 && y < this.imageHeight - 1) {
            int center = this.thresholdedPixel(x, y, bound);
            if (this.thresholdedPixel(x - 1, y - 1, bound) == center) {
                return false;
            } else if (this.thresholdedPixel(x, y - 1, bound) == center) {
                return false;
            } else if (this.thresholdedPixel(x + 1, y - 1, bound) == center) {
                return false;
            } else if (this.thresholdedPixel(x - 1, y, bound) == center) {
                return false;
            } else if (this.thresholdedPixel(x + 1, y, bound) == center) {
                return false;
            } else if (this.thresholdedPixel(x - 1, y + 1, bound) == center) {
                return false;
            } else if (this.thresholdedPixel(x, y + 1, bound) == center) {
                return false;
            } else if (this.thresholdedPixel(x + 1, y + 1, bound) == center) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns 0 for a pixel below bound and 1 for a pixel at or above it. Every run and edge test
     * in this class goes through this call.
     */
    private int thresholdedPixel(int x, int y, int bound) {
        return this.intensity.getPixel(x, y) < bound ? 0 : 1;
    }

    /**
     * Gives the raw value from the current intensity source, without thresholding.
     */
    public final int intensityAt(int x, int y) {
        return this.intensity.getPixel(x, y);
    }

    /**
     * Static entry point used by the pair tasks for the shared-range walk in scanEdgePairAlt.
     */
    public static int scanEdgePairOf(ImageScanner scanner, BarcodeReader reader, EdgeLine first, EdgeLine second, int[] runs, ObjectList found, ObjectMap state) {
        return scanner.scanEdgePairAlt(reader, first, second, runs, found, state);
    }

    /**
     * Static entry point used by the pair tasks for the walk in scanEdgePair, where each line
     * starts from its own start.
     */
    public static int scanEdgePairPlain(ImageScanner scanner, BarcodeReader reader, EdgeLine first, EdgeLine second, int[] runs, ObjectList found, ObjectMap state) {
        return scanner.scanEdgePair(reader, first, second, runs, found, state);
    }

    /**
     * Exposes compactRuns to ScanAngleTask, which uses it only at threshold 128.
     */
    public static int compactRunArray(int[] runs, int count, int[] out) {
        return compactRuns(runs, count, out);
    }
}
