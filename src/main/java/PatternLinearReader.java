/**
 * The PDF417 reader. scan finds start and stop patterns on single lines, refineRuns reads the row
 * indicators across each start and stop bar, and decode reads every row between a start and a
 * stop bar, maps each codeword through the cluster tables, corrects the codewords by
 * Reed-Solomon over GF(929) and adds them as a candidate, which lookupMode turns into text.
 */
public final class PatternLinearReader extends BarcodeReader {
	/** Module widths of the start pattern (17 modules) and of the stop pattern (18 modules). */
	private static final int[] START = { 8, 1, 1, 1, 1, 1, 1, 3 };
	private static final int[] STOP = { 7, 1, 1, 3, 1, 1, 1, 2, 1 };

	/**
	 * The three cluster tables of the standard, clusters 0, 3 and 6, 929 codewords each. Every
	 * codeword is three radix-32 digits holding the 15 middle modules of its 17 (1 = bar); the
	 * first module is always a bar and the last a space.
	 */
	private static final String[] CLUSTERS = {
		// cluster 0
		"qn0tbouluqjgt9sukvl30qhol1ga10l0oa0gln0qrotduljgqpstcvb30lhob1gbn0lroqtubjglpsqsvbholoubroltubps" +
		"lsvbtuuntqbgt5suivkj0q9ot4ukhgq8s910kgoq8e90gkgc908krgqdst6v9j0kpoqcu9hgkosqcf9gokoe9rgktsqev9po" +
		"ksu9osksf9tskuv9su9sfkb0q5ot2uk9gq4st2f8h0k8oq4e8ggk8c8g88g48r0kdoq6u8pgkcsq6f8ookce8oc8o68tokeu" +
		"8sskef8se8uuk5gq2st1f890k4oq2e88gk4cq27888k46884k438dgk6sq3f8cok6e8cck678c68c3k7f8e7850k2oq1e84g" +
		"k2cq17848k26844k2384286o86c86682gq0nk16k13821pbgslsuavij0p9oskuihgp8sskf510igo50girgpdssmv5j0ipo" +
		"pcu5hgios5go5gc5rgitspev5poisu5os5oe5tsiuv5su5uvrb0tlouqur9gtksuqfmh0r8otkemggr8ctk7mg8r86ib0p5o" +
		"siumr0i9gp4ssifmpgrcstmfdh04ggi8cp47dggmocdg84r0idop6udr04pgicsp6fdpgmssrefdoo4ocdoc4toieudto4ss" +
		"iefdssmufdse4uuduu4ufdufr5gtisupfm90r4otiem8gr4cti7m88r46m84m82i5gp2sshfmdgi4op2ecp048gr6ep27cog" +
		"488i46co8mc6i434824dgi6sp3fctg4coi6ecsomeei67csc4c64c34esi7fcus4eecue4e7cu7cvfm50r2othem4gr2cth7" +
		"m48r26m44r23m42m41450i2op1ecd044gi2cp17ccgm6cr37cc8444i23cc4m63cc246oi3eceo46ci37cecm77ce6463ce3" +
		"cfecf7m2gr1ctgnm28r16m24r13m22m2142gi1cp0nc6g428i16c68m36i13c64422c6242143cc7cc76c73r0mr0jm11i0m" +
		"414c34c32c31hb0olosauh9goks2h0h8ooke2ggh8c2g82g42r0hdoomu2pghcsomf2oohce2oc2o62toheu2sshef2se2uu" +
		"2ufplgsqsudfj90pkosqej8gpkcsq7j88pk6j84pk3h5goiss9fjdgh4ooie6p028gpmeoi76ogjcch466o82846o42dgh6s" +
		"ojf6tg2copnf6sojeeh676sc2c66s62esh7f6us2ee6ue2e72ff6vfrl0tqouterkgtqcut7rk8tq6rk4tq3rk2j50piospe" +
		"nd0j4gtresp7ncgrmctr7nc8j44pi3nc4rm3j41250h2oohe6d024gh2coh7et06cgj6cpj7esgnecrn7h23es86c4j63es4" +
		"24126oh3e6eo26ch37euo6ecj77eucnf72636e327e6fe277eve6f7rigtpcusnri8tp6ri4tp3ri2ri1j2gphcsonn6gj28" +
		"tpnn68rj6ph3n64j22n62j21n6122gh1cogn66g228h16eeg668j36h13ee8n76222ee466222166123ch1n67c236efc676" +
		"233ef667323nefnrh8tomrh4tojrh2rh1j18pgmn38j14pgjn34rhjn32j11n31218h0m638214h0je78634j1je74n3j211" +
		"e72631e7163me7me7jtobrghpgbj0ij0h20k61ke3k20h61hglg190gko18ggkcoa7188gk6184gk31dggmsobf1cogme1cc" +
		"gm71c61c31esgnf1ee1e71ffhl0oqosdehkgoqchk8oq6hk4oq3hk2150gioo9e3d014goreo973cghmcor73c8144gi33c4" +
		"hm314116ogje3eo16cgj73echn73e616317e3fe1773f7pqgstcuenpq8st6pq4st3pq2pq1higopcjmghi8op6jm8pr6op3" +
		"jm4hi2jm2hi1jm112gghc36g128opn7eg368hj6gh37e8jn61227e436212136113cghn37c1367fc3761337f637313n37n" +
		"7fntt8uumtt4uujtt2tt1pp8ssmrr8ttmssjrr4ttjrr2pp1rr1hh8oomjj8hh4oojnn8jj4ppjnn4rrjhh1nn2jj1nn1118" +
		"ggm338114ggj778334hhjff8774jjj111ff4nnj331ff211m33m11j77m33jffm77jffjtskuubtsitshpokssbrpktsrrpi" +
		"pohrphhgkoobjhkhginjkjhihghnjijhhnjh10kggb31khgr73k31i10hf7k73i31hf7i73hf7h31rf7rts9roqropjgqnhq" +
		"nhp30q71qf3qf3p0l00kggac0k80k40k20mo0mc0m60m30ne0n7gqggq8od6gq4od3gq2gq10igg9c1mggrcg961m8gr61m4" +
		"gr31m20i11m10jcg9n1ncgrn1n60j31n30jn1nnot8ot4ot2ot1gp8hr8otmocjhr4otjhr2gp1hr10h81j80h4g8j3n81j4" +
		"0h23n41j20h13n21j10hm1jm0hj3nm1jj3njsuksuisuhoskptksurptioshpthgokocbhpkosrjrkhpigohjrihphjrh0gk" +
		"g8b1hkgor3jk1hi0gh7nk3ji1hh7ni3jh0gr1hr3jr7nruvauv9suatuqsu9tuposapsqos9rtqpsprtpgoahoqgo9jpqhop" +
		"nrq",
		// cluster 3
		"ulgvast90ukovaet8gukcva7t88uk6t84uk3t82tdgumsvbfqp0tcoumeqogtccum7qo8tc6qo4tc3qo2qtgtesunflp0qso" +
		"teelogqscte7lo8qs6lo4qs3lo2ltgqustffbp0lsoqueboglscqu7bo8ls6bo4ls3btglusqvfbsoluebsclu7bs6buslvf" +
		"buebu7t50uiov9et4guicv97t48ui6t44ui3t42t41qd0t6oujeqcgt6cuj7qc8t66qc4t63qc2qc1kt0qeot7eksgqect77" +
		"ks8qe6ks4qe3ks2ks19t0kuoqfe9sgkucqf79s8ku69s4ku39s29uokve9uckv79u69u39ve9v7t2guhcv8nt28uh6t24uh3" +
		"t22t21q6gt3cuhnq68t36q64t33q62q61kegq7ct3nke8q76ke4q73ke2ke18ugkfcq7n8u8kf68u4kf38u28u18vckfn8v6" +
		"8v38vnt18ugmt14ugjt12t11q38t1mq34t1jq32q31k78q3mk74q3jk72k718f8k7m8f4k7j8f28f18fm8fjt0kugbt0it0h" +
		"q1kt0rq1iq1hk3kq1rk3ik3h87kk3r87i87ht0at09q0qq0pk1qk1psl0uaov5eskguacv57sk8ua6sk4ua3sk2sk1pd0smo" +
		"ubepcgsmcub7pc8sm6pc4sm3pc2pc1it0peosneisgpecsn7is8pe6is4pe3is2is15t0iuopfe5sgiucpf75s8iu65s4iu3" +
		"5s25uoive5uciv75u65u35ve5v7uqgvdcdfouq8vd6d7suq4vd3d3uuq2uq1sigu9cv4ntmgsi8vdntm8ur6u93tm4si2tm2" +
		"si1tm1p6gsjcu9nregp68sj6re8tn6sj3re4p62re2p61re1iegp7csjnmugie8p76mu8rf6p73mu4ie2mu2ie1mu14ugifc" +
		"p7ndug4u8if6du8mv6if3du44u2du24u14vcifndvc4v6dv64v3dv34vnup8vcmcnsup4vcjcjuup2chvup1sh8u8mtj8sh4" +
		"u8jtj4upjtj2sh1tj1p38shmr78p34shjr74tjjr72p31r71i78p3mmf8i74p3jmf4r7jmf2i71mf14f8i7mcv84f4i7jcv4" +
		"mfjcv24f1cv14fmcvm4fjcvjuokvcbcbuuoic9vuohsgku8bthkuorthisghthhp1ksgrr3kp1ir3ip1hr3hi3kp1rm7kr3r" +
		"m7ii3hm7h47ki3rcfk47icfi47hcfh47rcfruoac5vuo9sgatgqsg9tgpp0qr1qp0pr1pi1qm3qi1pm3p43qc7q43pc7puo5" +
		"sg5tgdp0dr0ti0tm1tsagu5cv2nsa8u56sa4u53sa2sa1omgsbcu5nom8sb6om4sb3om2om1hegoncsbnhe8on6he4on3he2" +
		"he12ughfconn2u8hf62u4hf32u22u12vchfn2v62v32vnud8v6m6nsud4v6j6juud26hvud1s98u4msr8s94u4jsr4udjsr2" +
		"s91sr1oj8s9mpn8oj4s9jpn4srjpn2oj1pn1h78ojmjf8h74ojjjf4pnjjf2h71jf12f8h7m6v82f4h7j6v4jfj6v22f16v1" +
		"2fm6vm2fj6vjvekenonbuveiejsn9vvehehuegvuckv6b6buutkvereru69vutiuchepvuths8ku4bspks8itrkutrs8htri" +
		"sphtrhohks8rpjkohirnkpjiohhrnipjhrnhh3kohrj7kh3infkj7ih3hnfij7hnfh27kh3r6fk27ievk6fi27hevi6fhevh" +
		"27r6frveaebsn5vve9e9ue8vuca65vusquc9edvusps8asoqs89tpqsoptppogqphqogprjqphprjph1qj3qh1pn7qj3pn7p" +
		"23q67q23pefq67pefpve5e5ue4vuc5usds85sodtotogdpgtrhth0tj1tn3t21t63te7te2vs58u2ms54u2js52s51ob8s5m" +
		"ob4s5job2ob1gn8obmgn4objgn2gn11f8gnm1f4gnj1f21f11fm1fju6kv3b3buu6i39vu6hs4ku2bsdks4isdis4hsdho9k" +
		"s4rorko9iorio9horhgjko9rhnkgjihnigjhhnh17kgjr3fk17i3fi17h3fh17r3frv7a7bsjlvv7979u78vu6a35vuequ69" +
		"7dvueps4ascqs49stqscpstpo8qopqo8pprqoppprpghqhjqghpjnqhjpjnp13q37q13p7fq37p7fpfbonluf9snkvf8uf8f" +
		"v7575uvfdfdu74vfcvu65ueduuts45scdsstttto8dootpptrrtggthhtjjtnnt11t33t77tf5snivf4uf4f72vf6vf2uf2f" +
		"f1fs2ks2is2ho5ks2ro5io5hgbko5rgbigbh0nkgbr0ni0nh0nru3a1lvu39s2as6qs29s6po4qodqo4podpg9qgrqg9pgrp" +
		"0jq1nq0jp1npv3l3lu3kvu35u7ds25s6dseto4doctottg8tgpthrt0ht1jt3nt7lsjqv7ku7kf3iv7mvflonqufksnqffke" +
		"fk77iufmu7iffmffisnpffiefi77hffjffhefh7fgno2qo2pg5qg5p0bq0bps3do2do6tg4tgdt09t0rt1qv3qu3qf7qsjtf" +
		"7qe7q73pf7rffqontefqcnt7fq6fq37pefre7p7fr7fpcnsnfp6fp37onfpnfomfoj1tf3te3t77tcjun7t67t33sn7tn7sm" +
		"7sj",
		// cluster 6
		"lfgqnsaf0l7oqjua7gl3sqhva3ol1ua1svb8bfglnsvb4b7oljuvb2b3slhvvb1b1uun8vbmbnsun4vbjbjuun2bhvun1tf8" +
		"unmtf4unjtf2tf1qv8tfmqv4tfjqv2qv1lv8qvmlv4qvjlv29f0knoqbu97gkjsq9v93okhu91skgv90uv9k9nokruv9i9js" +
		"kpvv9h9hu9gvujkv9r9ruuji9pvujht7kujrt7it7hqfkt7rqfiqfhkvkqfrkvikvh8ngkbsq5v8jok9u8hsk8v8gu8gfv8q" +
		"8rskdvv8p8pu8ovuhq8tvuhpt3qt3pq7qq7pkfqkfp8bok5u89sk4v88u88fv8d8du8cvugtt1tq3t85sk2v84u84f86v82u" +
		"82f5f0inopbu57gijsp9v53oihu51sigv50uv5k5noiruv5i5jsipvv5h5hu5gvubkv5r5ruubi5pvubhsnkubrsnisnhpfk" +
		"snrpfipfhivkpfriviivhmngrbstlvd70mjor9ud3gmhsr8vd1omgud0smgfd0e4ngibsp5vdng4joi9udjompui8vdhs4gu" +
		"dgu4gfdgfv4q4rsidvvdqv4pdrs4puvdpdpu4ovdovu9q4tvurqu9pdtvurpsjqtnqsjptnpp7qrfqp7prfpifqifpcn0mbo" +
		"r5ucjgm9sr4vchom8ucgsm8fcgecg74boi5ucro49si4vcpsmcvcou48fcofv4d4duvctctu4cvcsvu8tuptshttjtp3tr7t" +
		"i7tcbgm5sr2vc9om4uc8sm4fc8ec8745si2vcds44uccu44fccf46vcevc5om2uc4sm2fc4ec4742uc6u42fc6fc2sm1fc2e" +
		"c2741fc3fc1ec172nghbsolv2joh9u2hsh8v2gu2gfv2q2rshdvv2p2pu2ovu5q2tvu5psbqsbponqonphfqhfp6n0jboplu" +
		"6jgj9spkv6hoj8u6gsj8f6ge6g72boh5u6ro29sh4v6psjcv6ou28f6ofv2d2duv6t6tu2cv6svu4tudts9tsrtojtpnth7t" +
		"nbgrlstqvej0n9orkuehgn8srkfegon8eegcn87eg66bgj5spiverg69oj4ueponcuj4feos68eeoe687eo725sh2v6ds24u" +
		"ets6cu24fesu6cfesf26v6eveuveb0n5oriue9gn4srife8on4ee8cn47e86e8365oj2uedo64sj2fecsn6fece647ec722u" +
		"66u22feeu66feefe5gn2srhfe4on2ee4cn27e46e4362sj1fe6s62ee6e627e6721f63fe7fe2on1ee2cn17e26e2361ee3e" +
		"617e37e1cn0ne16e1360ne1ne0me0j1boglu19sgkv18u18f1du1cvu2ts5tobtgnt3bghlsoqv39ohku38shkf38e38715s" +
		"giv3ds14u3cu14f3cf16v3ev7b0jlopqu79gjkspqf78ojke78cjk778678335ohiu7do34shif7cs34e7ce3477c712u36u" +
		"12f7eu36f7efnlgrqsttff90nkorqef8gnkcrq7f88nk6f84nk3f8275gjisppffdg74ojiefconmeji7fcc746fc6743fc3" +
		"32shhf76s32efes76e327fee767fe711f33f77fffff50niorpef4gnicrp7f48ni6f44ni3f42f4172ojhef6o72cjh7f6c" +
		"nj7f66723f6331e73e317f7e737f77f2gnhcronf28nh6f24nh3f22f2171cjgnf3c716f36713f3330n71nf3nf18ngmf14" +
		"ngjf12f1170mf1m70jf1jf0kngbf0if0h70bf0r0lsgav0ku0kf0mv1logqu1ksgqf1ke1k70iu1mu0if1mf3lghqsotf3ko" +
		"hqe3kchq73k63k31isgpf3ms1ie3me1i73m70hf1jf3nf7l0jqopte7kgjqcpt77k8jq67k4jq37k27k13iohpe7mo3ichp7" +
		"7mcjr77m63i37m31he3je1h77ne3j77n7nqgrtctunnq8rt6nq4rt3nq2nq17igjpcpsnfmg7i8jp6fm8nr6jp3fm47i2fm2" +
		"7i1fm13hchon7jc3h6fnc7j63h3fn67j3fn31gn3hn7jnfnnnp8rsmnp4rsjnp2np17h8jomfj87h4jojfj4npjfj27h1fj1" +
		"3gm7hm3gjfjm7hjfjjnokrsbnoinoh7gkjobfhk7gifhi7ghfhh3gb7grfhrnoano97gafgq7g9fgp0au0af0qsgdf0qe0q7" +
		"09f0rf1qogte1qcgt71q61q30pe1re0p71r73qghtcoun3q8ht63q4ht33q23q11pcgsn3rchtn3r61p33r30on1pn3rnjt8" +
		"pumjt4pujjt2jt13p8hsm7r8jtmhsj7r43p27r23p17r11om3pm1oj7rm3pj7rjruktvbruiruhjskpubntkjsintijshnth" +
		"3okhsb7pk3oifrk7pi3ohfri7phfrh1ob3or7prfrrruaru9jsansqjs9nsp3oa7oq3o9fpq7opfppru5js5nsd3o57odfot" +
		"0de0d70tcgen0t60t30cn0tn1t8gum1t4guj1t21t10sm1tm0sj1tjhukovbhuihuh1skgub3tkhur3ti1sh3th0sb1sr3tr" +
		"pvapv9huajuqhu9jup1sa3sq1s97tq3sp7tppv5hu5jud1s53sd7st0em0ej0ukgfb0ui0uh0eb0urgvagv90ua1uq0u91up" +
		"ovl"
	};

	/** From the 15 middle modules of a codeword to 929 * (cluster / 3) + its value. */
	private static ObjectMap patterns = null;

	/** Powers of 3, the generator of GF(929), and their logarithms. */
	private static final int[] EXP = new int[928];
	private static final int[] LOG = new int[929];

	/** Text compaction characters of the mixed and punctuation submodes. */
	private static final String MIXED = "0123456789&\r\t,:#-.$/+%*=^";
	private static final String PUNCTUATION = ";<>@[\\]_`~!\r\t,:\n-.$/\"|*()?{}'";

	static {
		patterns = new ObjectMap();
		for (int c = 0; c < 3; c++) {
			for (int i = 0; i < 929; i++) {
				patterns.put(new Integer(Integer.parseInt(CLUSTERS[c].substring(3 * i, 3 * i + 3), 32)), new Integer(929 * c + i));
			}
		}
		for (int i = 0, x = 1; i < 928; i++) {
			EXP[i] = x;
			LOG[x] = i;
			x = (x * 3) % 929;
		}
	}

	private int quietZoneMode;

	/** The scanner whose image refineRuns and decode trace lines across. */
	private ImageScanner scanner;

	public PatternLinearReader(Bitmap image, int threads, int quietZoneMode) {
		super(image, threads);
		this.quietZoneMode = quietZoneMode;
	}

	public final int getType() {
		return 10;
	}

	/**
	 * A row of start pattern, n codewords and stop pattern has 8 + 8n + 9 runs; any other count
	 * gives -1.
	 */
	public final int getWidthAt(int count) {
		if (count > 17 && (count - 17) % 8 == 0) {
			return (count - 17) / 8;
		}
		return -1;
	}

	public final boolean isReady() {
		return false;
	}

	public final double getRatio() {
		return 0.0;
	}

	public final double getQuietZone() {
		return 0.0;
	}

	/**
	 * Records every start pattern after a quiet zone as a left run and every stop pattern before
	 * one as a right run. runs hold count runs from fillRuns, light ones at even indexes, with a 0
	 * after the last. The quiet zone must be 2 modules, divided by quietZoneMode. Returns the
	 * narrowest pattern width found, or Integer.MAX_VALUE if none.
	 */
	public final int scan(int x, int y, int count, int[] runs, int angle, int threshold, int pass) {
		int narrowest = Integer.MAX_VALUE;
		for (int i = 1; i + 8 <= count; i += 2) {
			int w = width(runs, i, 8);
			if (matches(runs, i, START) && runs[i - 1] >= 2 * w / (17 * quietZoneMode)) {
				createRun(x, y, runs, i, 8, angle, 0, true, threshold, pass);
				narrowest = Math.min(narrowest, w);
			}
			w = width(runs, i, 9);
			if (i + 9 <= count && matches(runs, i, STOP) && runs[i + 9] >= 2 * w / (18 * quietZoneMode)) {
				createRun(x, y, runs, i, 9, angle, 0, false, threshold, pass);
				narrowest = Math.min(narrowest, w);
			}
		}
		return narrowest;
	}

	/**
	 * Reads the row indicators across every start and stop bar that has none yet, and drops the
	 * bars from which the rows, columns and error-correction level can't all be read.
	 */
	public final void refineRuns(ImageScanner scanner, int[] runs, Result result) {
		this.scanner = scanner;
		primaryBars = refineBars(primaryBars, true, runs);
		secondaryBars = refineBars(secondaryBars, false, runs);
	}

	private ObjectList refineBars(ObjectList bars, boolean start, int[] runs) {
		ObjectList kept = new ObjectList();
		for (EnumerationIterator i = bars.iterator(); i.hasMore(); ) {
			EdgeLine bar = (EdgeLine)i.next();
			if (bar.refinement == null) {
				bar.refinement = readIndicators(bar, start, runs);
			}
			if (bar.refinement != null) {
				kept.add(bar);
			}
		}
		return kept;
	}

	/**
	 * Traces across the bar and the indicator codeword inside it at every position along the bar,
	 * from one bar width before its fitted start to one after its end. A left indicator (start bar)
	 * holds (rows - 1) / 3 in cluster 0, 3 * ecLevel + (rows - 1) % 3 in cluster 3 and columns - 1
	 * in cluster 6; a right indicator (stop bar) holds the same three one cluster later. Each is
	 * added to 30 * (row / 3).
	 */
	private Refinement readIndicators(EdgeLine bar, boolean start, int[] runs) {
		double module = bar.getWidth() / (start ? 17.0 : 18.0);
		double[] n = normal(bar);
		FrequencyCounter[] facts = { new FrequencyCounter(), new FrequencyCounter(), new FrequencyCounter() };
		boolean[] seen = new boolean[3];
		int first = Integer.MAX_VALUE, last = Integer.MIN_VALUE;
		double fx = 0, fy = 0, lx = 0, ly = 0;
		int s0 = (int)stepping(bar, bar.endpoints.start) - bar.getWidth();
		int s1 = (int)stepping(bar, bar.endpoints.end) + bar.getWidth();
		for (int s = s0; s <= s1; s++) {
			double px = pointX(bar, s), py = pointY(bar, s);
			// from 2 modules outside the start bar across bar and indicator, or from before the
			// right indicator across the stop bar to 2 modules outside it
			double from = start ? -2 : -37, to = start ? 36 : 2;
			double ax = px + from * module * n[0], ay = py + from * module * n[1];
			double bx = px + to * module * n[0], by = py + to * module * n[1];
			int count = scanner.traceLineDefault((int)ax, (int)ay, (int)bx, (int)by, runs, bar.bwBound, bar.bwBound);
			int total = width(runs, 0, count);
			double scale = total / Math.sqrt((bx - ax) * (bx - ax) + (by - ay) * (by - ay));
			int k;
			if (start) {
				k = nearestBar(runs, count, 2 * module * scale, false, 2 * module * scale);
				if (k < 0 || k + 16 > count || !matches(runs, k, START)) {
					continue;
				}
				k += 8;
			} else {
				k = nearestBar(runs, count, total - 2 * module * scale, true, 2 * module * scale);
				if (k < 16 || !matches(runs, k - 8, STOP)) {
					continue;
				}
				k -= 16;
			}
			int codeword = codeword(runs, k);
			if (codeword < 0) {
				continue;
			}
			int fact = start ? codeword / 929 : (codeword / 929 + 2) % 3;
			facts[fact].increment(codeword % 929 % 30);
			seen[fact] = true;
			double f = (double)width(runs, 0, k) / total;
			if (s < first) {
				first = s;
				fx = ax + f * (bx - ax);
				fy = ay + f * (by - ay);
			}
			last = s;
			lx = ax + f * (bx - ax);
			ly = ay + f * (by - ay);
		}
		if (!seen[0] || !seen[1] || !seen[2]) {
			return null;
		}
		int high = facts[0].mostFrequent(), low = facts[1].mostFrequent();
		return new Refinement(3 * high + low % 3 + 1, facts[2].mostFrequent() + 1, low / 3, first, last, new Segment(fx, fy, lx, ly));
	}

	/**
	 * Reads every row between the start and the stop bar, or, for a start bar linked to itself,
	 * across the width its indicators give. Codewords are voted per row and column, then corrected,
	 * and the data codewords after the length descriptor become a candidate.
	 */
	public final boolean decode(int count, int[] runs, EdgeLine start, EdgeLine stop, ObjectList results, ObjectMap state) {
		Refinement r = start.refinement, q = stop.refinement;
		int rows = r.rows, columns = r.columns;
		// modules from the start bar's outer edge to the stop bar's
		int modules = 17 * (columns + 2) + 35;
		double module = start.getWidth() / 17.0;
		double[] n = normal(start);
		FrequencyCounter[] cells = new FrequencyCounter[rows * columns];
		int[] row = new int[columns + 2];
		int steps = Math.max(Math.max(r.last - r.first, q.last - q.first), 1);
		for (int i = 0; i <= steps; i++) {
			double s = r.first + (double)(r.last - r.first) * i / steps;
			double ax = pointX(start, s) - 2 * module * n[0], ay = pointY(start, s) - 2 * module * n[1];
			double bx, by;
			if (stop == start) {
				bx = ax + (modules + 4) * module * n[0];
				by = ay + (modules + 4) * module * n[1];
			} else {
				s = q.first + (double)(q.last - q.first) * i / steps;
				bx = pointX(stop, s) + 2 * module * n[0];
				by = pointY(stop, s) + 2 * module * n[1];
			}
			int c = scanner.traceLineDefault((int)ax, (int)ay, (int)bx, (int)by, runs, start.bwBound, stop.bwBound);
			int total = width(runs, 0, c);
			double scale = total / Math.sqrt((bx - ax) * (bx - ax) + (by - ay) * (by - ay));
			int y = readRow(runs, c, columns, stop == start ? -1 : modules, 2 * module * scale, total - 2 * module * scale, row);
			if (y < 0 || y >= rows) {
				continue;
			}
			for (int j = 1; j <= columns; j++) {
				if (row[j] >= 0 && row[j] / 929 == y % 3) {
					if (cells[y * columns + j - 1] == null) {
						cells[y * columns + j - 1] = new FrequencyCounter();
					}
					cells[y * columns + j - 1].increment(row[j] % 929);
				}
			}
		}
		int[] codewords = new int[rows * columns];
		for (int i = 0; i < codewords.length; i++) {
			codewords[i] = cells[i] == null ? -1 : cells[i].mostFrequent();
		}
		int ecCount = 2 << r.ecLevel;
		if (!correct(codewords, ecCount)) {
			return false;
		}
		// the length descriptor counts itself and the data codewords, not the error correction
		int length = codewords[0];
		if (length < 1 || length > codewords.length - ecCount) {
			return false;
		}
		ObjectList data = new ObjectList();
		for (int i = 1; i < length; i++) {
			data.add(new Integer(codewords[i]));
		}
		findOrAddCandidate(data, -1, -1, start, stop);
		return true;
	}

	/**
	 * Reads one traced row: the start pattern's first bar must begin near startPos and, when
	 * modules (from the start bar's outer edge to the stop bar's) is given, the stop pattern's last
	 * bar must end near endPos; the module width then comes from the distance between them,
	 * otherwise from the start pattern. Each of the columns + 2 codewords (indicators included) is
	 * looked for where the one before ended, and put into row as 929 * (cluster / 3) + value, or
	 * -1. Returns the row number from either indicator, or -1.
	 */
	private static int readRow(int[] runs, int count, int columns, int modules, double startPos, double endPos, int[] row) {
		int b = nearestBar(runs, count, startPos, false, startPos);
		if (b < 0 || b + 8 > count || !matches(runs, b, START)) {
			return -1;
		}
		double x0 = width(runs, 0, b);
		double module = width(runs, b, 8) / 17.0;
		if (modules > 0) {
			int e = nearestBar(runs, count, endPos, true, startPos);
			if (e < 8 || !matches(runs, e - 8, STOP)) {
				return -1;
			}
			module = (width(runs, 0, e + 1) - x0) / modules;
		}
		double pos = x0 + 17 * module;
		for (int j = 0; j < columns + 2; j++) {
			row[j] = -1;
			int k = nearestBar(runs, count, pos, false, 1.5 * module);
			if (k >= 0 && k + 8 <= count && Math.abs(width(runs, k, 8) - 17 * module) <= 2 * module) {
				row[j] = codeword(runs, k);
			}
			if (row[j] >= 0) {
				pos = width(runs, 0, k + 8);
			} else {
				pos += 17 * module;
			}
		}
		int indicator = row[0] >= 0 ? row[0] : row[columns + 1];
		if (indicator < 0) {
			return -1;
		}
		return 3 * (indicator % 929 / 30) + indicator / 929;
	}

	/**
	 * The dark run (even index in traced runs) whose start, or end when atEnd, lies nearest pos and
	 * no farther than reach; -1 if there is none.
	 */
	private static int nearestBar(int[] runs, int count, double pos, boolean atEnd, double reach) {
		int best = -1;
		double p = 0;
		for (int k = 0; k < count; k++) {
			if (k % 2 == 0 && runs[k] > 0) {
				double d = Math.abs((atEnd ? p + runs[k] : p) - pos);
				if (d <= reach) {
					best = k;
					reach = d;
				}
			}
			p += runs[k];
		}
		return best;
	}

	private static int width(int[] runs, int from, int count) {
		int w = 0;
		for (int i = 0; i < count; i++) {
			w += runs[from + i];
		}
		return w;
	}

	/** Whether the runs from i have the module widths of pattern, each within 3/4 of a module. */
	private static boolean matches(int[] runs, int i, int[] pattern) {
		int total = width(runs, i, pattern.length);
		int modules = width(pattern, 0, pattern.length);
		for (int k = 0; k < pattern.length; k++) {
			if (4 * Math.abs(runs[i + k] * modules - pattern[k] * total) > 3 * total) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Rounds the 8 runs from k to module widths that add up to 17 and looks them up: returns 929 *
	 * (cluster / 3) + value, or -1 when they are no codeword.
	 */
	private static int codeword(int[] runs, int k) {
		int total = width(runs, k, 8);
		if (total == 0) {
			return -1;
		}
		int[] modules = new int[8];
		int sum = 0;
		for (int i = 0; i < 8; i++) {
			modules[i] = Math.max(1, (2 * 17 * runs[k + i] + total) / (2 * total));
			sum += modules[i];
		}
		// move a module to or from the run whose rounding was farthest off
		while (sum != 17) {
			int best = -1;
			double worst = 0;
			for (int i = 0; i < 8; i++) {
				double off = (double)runs[k + i] * 17 / total - modules[i];
				if (sum < 17 ? (best < 0 || off > worst) : (modules[i] > 1 && (best < 0 || off < worst))) {
					best = i;
					worst = off;
				}
			}
			if (best < 0) {
				return -1;
			}
			modules[best] += sum < 17 ? 1 : -1;
			sum += sum < 17 ? 1 : -1;
		}
		int bits = 0;
		for (int i = 0; i < 8; i++) {
			for (int m = 0; m < modules[i]; m++) {
				bits = (bits << 1) | (1 - i % 2);
			}
		}
		Object value = patterns.get(new Integer((bits >> 1) & 0x7FFF));
		return value == null ? -1 : ((Integer)value).intValue();
	}

	/** The bar's coordinate along the axis its fit steps on: y for 90 and 270, x otherwise. */
	private static double stepping(EdgeLine bar, DoublePoint p) {
		return bar.direction == 90 || bar.direction == 270 ? p.y : p.x;
	}

	private static double pointX(EdgeLine bar, double s) {
		return bar.direction == 90 || bar.direction == 270 ? bar.gradient * s + bar.intercept : s;
	}

	private static double pointY(EdgeLine bar, double s) {
		return bar.direction == 90 || bar.direction == 270 ? s : bar.gradient * s + bar.intercept;
	}

	/** Unit vector across the bar in its scan direction, from the start bar toward the stop bar. */
	private static double[] normal(EdgeLine bar) {
		double g = bar.gradient, d = Math.sqrt(1 + g * g);
		switch (bar.direction) {
		case 90:
			return new double[] { 1 / d, -g / d };
		case 270:
			return new double[] { -1 / d, g / d };
		case 180:
			return new double[] { -g / d, 1 / d };
		default:
			return new double[] { g / d, -1 / d };
		}
	}

	/**
	 * Corrects the codewords in place by Reed-Solomon over GF(929): the last ecCount of them are
	 * error correction, and -1 marks an erased one. Erasures seed the Berlekamp-Massey search for
	 * the error locator; the error values come from Forney's formula. Returns false when there are
	 * more errors than the error correction can mend.
	 */
	private static boolean correct(int[] codewords, int ecCount) {
		int n = codewords.length;
		if (ecCount >= n) {
			return false;
		}
		// the erasure locator, product of (1 - X x) over the erased positions, X = 3^(n-1-p)
		int[] locator = new int[ecCount + 2];
		locator[0] = 1;
		int erasures = 0;
		for (int p = 0; p < n; p++) {
			if (codewords[p] < 0) {
				codewords[p] = 0;
				if (++erasures > ecCount) {
					return false;
				}
				int x = EXP[(n - 1 - p) % 928];
				for (int i = erasures; i > 0; i--) {
					locator[i] = (locator[i] + 929 - locator[i - 1] * x % 929) % 929;
				}
			}
		}
		int[] syndromes = new int[ecCount + 1];
		boolean clean = true;
		for (int i = 1; i <= ecCount; i++) {
			syndromes[i] = evaluate(codewords, n, EXP[i % 928], true);
			clean &= syndromes[i] == 0;
		}
		if (clean) {
			return true;
		}
		int[] previous = new int[ecCount + 2];
		System.arraycopy(locator, 0, previous, 0, locator.length);
		int length = erasures;
		for (int r = erasures + 1; r <= ecCount; r++) {
			int delta = 0;
			for (int i = 0; i <= length && i < r; i++) {
				delta = (delta + locator[i] * syndromes[r - i]) % 929;
			}
			// shift previous by x
			for (int i = previous.length - 1; i > 0; i--) {
				previous[i] = previous[i - 1];
			}
			previous[0] = 0;
			if (delta == 0) {
				continue;
			}
			int[] next = new int[locator.length];
			for (int i = 0; i < locator.length; i++) {
				next[i] = (locator[i] + 929 - delta * previous[i] % 929) % 929;
			}
			if (2 * length <= r + erasures - 1) {
				int inverse = EXP[(928 - LOG[delta]) % 928];
				for (int i = 0; i < locator.length; i++) {
					previous[i] = locator[i] * inverse % 929;
				}
				length = r + erasures - length;
			}
			locator = next;
		}
		if (2 * length - erasures > ecCount) {
			return false;
		}
		// evaluator: syndromes times locator, modulo x^ecCount
		int[] evaluator = new int[ecCount];
		for (int i = 0; i < ecCount; i++) {
			for (int j = 0; j <= i; j++) {
				evaluator[i] = (evaluator[i] + syndromes[i - j + 1] * locator[j]) % 929;
			}
		}
		// formal derivative of the locator
		int[] derivative = new int[locator.length - 1];
		for (int i = 1; i < locator.length; i++) {
			derivative[i - 1] = i * locator[i] % 929;
		}
		int found = 0;
		for (int p = 0; p < n; p++) {
			int inverse = EXP[(928 - (n - 1 - p) % 928) % 928];
			if (evaluate(locator, locator.length, inverse, false) == 0) {
				int d = evaluate(derivative, derivative.length, inverse, false);
				if (d == 0) {
					return false;
				}
				// the error is -evaluator / derivative, so the codeword gains evaluator / derivative
				int e = evaluate(evaluator, ecCount, inverse, false) * EXP[(928 - LOG[d]) % 928] % 929;
				codewords[p] = (codewords[p] + e) % 929;
				found++;
			}
		}
		return found == length;
	}

	/**
	 * The polynomial of the first n coefficients at x: highest power first when highFirst (the
	 * codeword order), else lowest first.
	 */
	private static int evaluate(int[] coefficients, int n, int x, boolean highFirst) {
		int value = 0;
		for (int i = 0; i < n; i++) {
			value = (value * x + coefficients[highFirst ? i : n - 1 - i]) % 929;
		}
		return value;
	}

	/**
	 * Turns the data codewords after the length descriptor into text: text compaction from the
	 * start and after 900, byte compaction after 901 and 924, numeric compaction after 902, with
	 * 913 shifting one byte into text. Any other mode codeword gives null.
	 */
	public final String lookupMode(String codewords) {
		StringBuffer text = new StringBuffer();
		int mode = 900;
		int i = 0;
		while (i < codewords.length()) {
			if (mode == 900) {
				i = readText(codewords, i, text);
			} else if (mode == 901 || mode == 924) {
				i = readBytes(codewords, i, mode == 924, text);
			} else if (mode == 902) {
				i = readNumbers(codewords, i, text);
			} else {
				return null;
			}
			if (i < codewords.length()) {
				mode = codewords.charAt(i++);
			}
		}
		return new String(text);
	}

	/**
	 * Text compaction up to the next mode codeword: each codeword holds two values of 30, read in
	 * the alpha (0), lower (1), mixed (2) or punctuation (3) submode. The segment begins in alpha.
	 */
	private static int readText(String codewords, int i, StringBuffer text) {
		int submode = 0, shift = -1;
		for (; i < codewords.length(); i++) {
			int c = codewords.charAt(i);
			if (c == 913 && i + 1 < codewords.length()) {
				text.append(codewords.charAt(++i));
				continue;
			}
			if (c >= 900) {
				break;
			}
			for (int h = 0; h < 2; h++) {
				int v = h == 0 ? c / 30 : c % 30;
				int current = shift >= 0 ? shift : submode;
				shift = -1;
				if (current == 3) {
					if (v == 29) {
						submode = 0;
					} else {
						text.append(PUNCTUATION.charAt(v));
					}
				} else if (v == 26) {
					text.append(' ');
				} else if (v == 29) {
					shift = 3;
				} else if (current == 2) {
					if (v < 25) {
						text.append(MIXED.charAt(v));
					} else {
						submode = v == 25 ? 3 : v == 27 ? 1 : 0;
					}
				} else if (v < 26) {
					text.append((char)((current == 0 ? 'A' : 'a') + v));
				} else if (v == 28) {
					submode = 2;
				} else if (current == 0) {
					submode = 1;
				} else {
					shift = 0;
				}
			}
		}
		return i;
	}

	/**
	 * Byte compaction up to the next mode codeword: every 5 codewords are 6 bytes in base 900. After
	 * 901 the last 1 to 5 codewords are one byte each, after 924 only what is left over 5s.
	 */
	private static int readBytes(String codewords, int i, boolean sixes, StringBuffer text) {
		int end = i;
		while (end < codewords.length() && codewords.charAt(end) < 900) {
			end++;
		}
		int singles = (end - i) % 5;
		if (!sixes && singles == 0 && end > i) {
			singles = 5;
		}
		for (; i + 5 <= end - singles; i += 5) {
			long value = 0;
			for (int k = 0; k < 5; k++) {
				value = value * 900 + codewords.charAt(i + k);
			}
			for (int k = 5; k >= 0; k--) {
				text.append((char)((value >> (8 * k)) & 0xFF));
			}
		}
		for (; i < end; i++) {
			text.append((char)(codewords.charAt(i) & 0xFF));
		}
		return end;
	}

	/**
	 * Numeric compaction up to the next mode codeword: every 15 codewords, and the rest, are one
	 * number in base 900 whose decimal digits follow a leading 1. The decimal digits are worked out
	 * by hand, lowest first.
	 */
	private static int readNumbers(String codewords, int i, StringBuffer text) {
		while (i < codewords.length() && codewords.charAt(i) < 900) {
			int[] digits = new int[46];
			int length = 0;
			for (int k = 0; k < 15 && i < codewords.length() && codewords.charAt(i) < 900; k++, i++) {
				int carry = codewords.charAt(i);
				for (int d = 0; d < length; d++) {
					carry += digits[d] * 900;
					digits[d] = carry % 10;
					carry /= 10;
				}
				for (; carry > 0; carry /= 10) {
					digits[length++] = carry % 10;
				}
			}
			for (int d = length - 2; d >= 0; d--) {
				text.append((char)('0' + digits[d]));
			}
		}
		return i;
	}
}
