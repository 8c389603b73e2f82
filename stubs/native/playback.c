/*
 * Stand-in for the app's native "playback" library (the JNI side of
 * nordavel.canny.mp.CannyPlaybackService), written over Debian's FFmpeg.
 *
 * It demuxes with libavformat, decodes audio with libavcodec, resamples it to
 * 16-bit stereo PCM with libswresample, runs the software effects string
 * (setdecoderdata codes 4/5, candyUpdateFilterString) through libavfilter and
 * decodes embedded text subtitles for CannySubtitleDecoder. PCM is handed out
 * at the pace of real time, as a device's AudioTrack would take it.
 * The video renderer and hardware decoding are not rebuilt: naSetup and
 * naSetSurface only keep the surface, and HwDecoderLoop reports its setup at
 * once and then keeps the video clock (wall time from the last seek/resume)
 * until the stop.
 * Units as the Java side uses them: duration in seconds, clock in ticks of the
 * output sample rate, seek targets in whole seconds, subtitle times in
 * hundredths of a second.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <string.h>
#include <stdlib.h>
#include <time.h>
#include <unistd.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libavfilter/avfilter.h>
#include <libavfilter/buffersrc.h>
#include <libavfilter/buffersink.h>
#include <libswresample/swresample.h>
#include <libavutil/opt.h>

#define F(name) Java_nordavel_canny_mp_CannyPlaybackService_##name
#define LEAD 0.2   /* seconds of PCM handed out ahead of real time */
#define SUBQ 128

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cond = PTHREAD_COND_INITIALIZER;

static AVFormatContext *fmt;
static AVCodecContext *adec, *sdec;
static SwrContext *swr;
static AVFilterGraph *graph;
static AVFilterContext *fsrc, *fsink;
static AVPacket *pkt;
static AVFrame *frame, *ffr;
static int audio_list[32], n_audio, sub_list[32], n_sub;
static int audio_idx = -1, sub_idx = -1, video_idx = -1;
static int out_rate, eof, flushed, need_base, hw, hw_loop, decoded;
static double start_sec, last_pts, drop_to;
static uint8_t *pcm;
static int pcm_len, pcm_cap;

/* state shared with the other threads, under lock */
static int stop, paused, seek_req, seek_target, audio_switch = -1, sub_switch = -1;
static int filter_on, filter_dirty, ext_subs, sub_gen, ended;
static char filter_str[1024];
static int64_t clk_base;
static double vclk_base, vclk_start, aclk, sub_end;
static double pace_start;
static int64_t pace_samples;
static struct { double start, end; char *text; } subq[SUBQ];
static int subq_head, subq_len;
static jobject surface;

static double now(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec + t.tv_nsec / 1e9;
}

static void wait_ms(int ms)
{
	struct timespec t;
	clock_gettime(CLOCK_REALTIME, &t);
	t.tv_nsec += ms * 1000000L;
	t.tv_sec += t.tv_nsec / 1000000000L;
	t.tv_nsec %= 1000000000L;
	pthread_cond_timedwait(&cond, &lock, &t);
}

/* video clock in seconds; called under lock */
static double video_clock(void)
{
	return paused ? vclk_base : vclk_base + now() - vclk_start;
}

static void append(JNIEnv *env, jobject sb, const char *s)
{
	jclass c = (*env)->GetObjectClass(env, sb);
	jmethodID m = (*env)->GetMethodID(env, c, "append",
			"(Ljava/lang/String;)Ljava/lang/StringBuffer;");
	jbyteArray b = (*env)->NewByteArray(env, strlen(s));
	(*env)->SetByteArrayRegion(env, b, 0, strlen(s), (const jbyte *) s);
	jclass sc = (*env)->FindClass(env, "java/lang/String");
	jobject str = (*env)->NewObject(env, sc, (*env)->GetMethodID(env, sc, "<init>",
			"([BLjava/lang/String;)V"), b, (*env)->NewStringUTF(env, "UTF-8"));
	(*env)->CallObjectMethod(env, sb, m, str);
}

static void callback(JNIEnv *env, jobject thiz, const char *name, const char *sig, ...)
{
	va_list ap;
	va_start(ap, sig);
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), name, sig);
	(*env)->CallVoidMethodV(env, thiz, m, ap);
	va_end(ap);
}

static void clear_subs(void)
{
	while (subq_len) {
		free(subq[subq_head].text);
		subq_head = (subq_head + 1) % SUBQ;
		subq_len--;
	}
	sub_gen++;
	pthread_cond_broadcast(&cond);
}

static const char *stream_lang(int idx)
{
	AVDictionaryEntry *e = av_dict_get(fmt->streams[idx]->metadata, "language", NULL, 0);
	return e ? e->value : NULL;
}

static AVCodecContext *open_decoder(int idx)
{
	AVStream *st = fmt->streams[idx];
	const AVCodec *codec = avcodec_find_decoder(st->codecpar->codec_id);
	AVCodecContext *c = codec ? avcodec_alloc_context3(codec) : NULL;
	if (!c)
		return NULL;
	avcodec_parameters_to_context(c, st->codecpar);
	c->pkt_timebase = st->time_base;
	if (avcodec_open2(c, codec, NULL) < 0)
		avcodec_free_context(&c);
	return c;
}

static void close_all(void)
{
	avcodec_free_context(&adec);
	avcodec_free_context(&sdec);
	swr_free(&swr);
	avfilter_graph_free(&graph);
	avformat_close_input(&fmt);
	av_packet_free(&pkt);
	av_frame_free(&frame);
	av_frame_free(&ffr);
	audio_idx = sub_idx = video_idx = -1;
	n_audio = n_sub = 0;
}

/* (Re)builds the effects graph over s16 stereo at out_rate; without effects there is none. */
static void build_filters(void)
{
	char args[128];
	AVFilterInOut *in = avfilter_inout_alloc(), *out = avfilter_inout_alloc();
	int fmts[] = { AV_SAMPLE_FMT_S16, -1 }, rates[] = { out_rate, -1 };

	avfilter_graph_free(&graph);
	if (!filter_on || !filter_str[0] || !out_rate)
		goto done;
	graph = avfilter_graph_alloc();
	snprintf(args, sizeof(args), "time_base=1/%d:sample_rate=%d:sample_fmt=s16:channel_layout=stereo",
			out_rate, out_rate);
	if (avfilter_graph_create_filter(&fsrc, avfilter_get_by_name("abuffer"), "in", args, NULL, graph) < 0
			|| avfilter_graph_create_filter(&fsink, avfilter_get_by_name("abuffersink"), "out", NULL, NULL, graph) < 0
			|| av_opt_set_int_list(fsink, "sample_fmts", fmts, -1, AV_OPT_SEARCH_CHILDREN) < 0
			|| av_opt_set(fsink, "ch_layouts", "stereo", AV_OPT_SEARCH_CHILDREN) < 0
			|| av_opt_set_int_list(fsink, "sample_rates", rates, -1, AV_OPT_SEARCH_CHILDREN) < 0)
		goto fail;
	out->name = av_strdup("in");
	out->filter_ctx = fsrc;
	in->name = av_strdup("out");
	in->filter_ctx = fsink;
	if (avfilter_graph_parse_ptr(graph, filter_str, &in, &out, NULL) < 0
			|| avfilter_graph_config(graph, NULL) < 0)
		goto fail;
	goto done;
fail:
	av_log(NULL, AV_LOG_ERROR, "playback: filters \"%s\" rejected\n", filter_str);
	avfilter_graph_free(&graph);
done:
	avfilter_inout_free(&in);
	avfilter_inout_free(&out);
}

static void pcm_add(const uint8_t *data, int len)
{
	if (pcm_len + len > pcm_cap) {
		pcm_cap = (pcm_len + len) * 2;
		pcm = realloc(pcm, pcm_cap);
	}
	memcpy(pcm + pcm_len, data, len);
	pcm_len += len;
}

/* Resamples (and filters) one decoded frame into pcm; returns the bytes added. */
static int convert(AVFrame *f)
{
	AVChannelLayout stereo = AV_CHANNEL_LAYOUT_STEREO, inl;
	int start = pcm_len, n;

	if (!swr) {
		if (f->ch_layout.order == AV_CHANNEL_ORDER_UNSPEC)
			av_channel_layout_default(&inl, f->ch_layout.nb_channels);
		else
			av_channel_layout_copy(&inl, &f->ch_layout);
		swr_alloc_set_opts2(&swr, &stereo, AV_SAMPLE_FMT_S16, out_rate, &inl,
				f->format, f->sample_rate, 0, NULL);
		av_channel_layout_uninit(&inl);
		if (!swr || swr_init(swr) < 0) {
			swr_free(&swr);
			return -1;
		}
	}
	if (need_base) {
		double t = f->pts != AV_NOPTS_VALUE
				? f->pts * av_q2d(fmt->streams[audio_idx]->time_base) - start_sec : seek_target;
		if (t + f->nb_samples / (double) f->sample_rate <= drop_to)
			return 0;	/* ends before the seek target: dropped */
		pthread_mutex_lock(&lock);
		clk_base = (int64_t) (t * out_rate);
		pthread_mutex_unlock(&lock);
		need_base = 0;
	}
	n = swr_get_out_samples(swr, f->nb_samples);
	av_frame_unref(ffr);
	ffr->format = AV_SAMPLE_FMT_S16;
	av_channel_layout_copy(&ffr->ch_layout, &stereo);
	ffr->sample_rate = out_rate;
	ffr->nb_samples = n;
	if (av_frame_get_buffer(ffr, 0) < 0)
		return -1;
	n = swr_convert(swr, ffr->data, n, (const uint8_t **) f->extended_data, f->nb_samples);
	if (n <= 0)
		return 0;
	ffr->nb_samples = n;
	if (!graph) {
		pcm_add(ffr->data[0], n * 4);
	} else if (av_buffersrc_add_frame(fsrc, ffr) >= 0) {
		while (av_buffersink_get_frame(fsink, ffr) >= 0) {
			pcm_add(ffr->data[0], ffr->nb_samples * 4);
			av_frame_unref(ffr);
		}
	}
	return pcm_len - start;
}

/* text of an ASS event line: fields after the 8th comma, override tags dropped, \N as newline */
static void ass_text(const char *ass, char *out, size_t cap)
{
	const char *p = ass;
	size_t o = strlen(out);
	int commas = 0, tag = 0;
	while (*p && commas < 8)
		if (*p++ == ',')
			commas++;
	if (commas < 8)
		p = ass;
	for (; *p && o + 2 < cap; p++) {
		if (*p == '{')
			tag = 1;
		else if (*p == '}')
			tag = 0;
		else if (!tag) {
			if (*p == '\\' && (p[1] == 'N' || p[1] == 'n')) {
				out[o++] = '\n';
				p++;
			} else
				out[o++] = *p;
		}
	}
	out[o] = 0;
}

static void decode_sub(AVPacket *p)
{
	AVSubtitle s;
	int got = 0;
	char text[4096] = "";
	if (!sdec || avcodec_decode_subtitle2(sdec, &s, &got, p) < 0 || !got)
		return;
	double tb = av_q2d(fmt->streams[sub_idx]->time_base);
	double base = (p->pts != AV_NOPTS_VALUE ? p->pts * tb : 0) - start_sec;
	double start = base + s.start_display_time / 1000.0, end;
	if (s.end_display_time && s.end_display_time != UINT32_MAX)
		end = base + s.end_display_time / 1000.0;
	else
		end = p->duration > 0 ? base + p->duration * tb : start + 5;
	for (unsigned i = 0; i < s.num_rects; i++) {
		if (text[0])
			strcat(text, "\n");
		if (s.rects[i]->ass)
			ass_text(s.rects[i]->ass, text, sizeof(text));
		else if (s.rects[i]->text)
			strncat(text, s.rects[i]->text, sizeof(text) - strlen(text) - 1);
	}
	avsubtitle_free(&s);
	pthread_mutex_lock(&lock);
	if (subq_len == SUBQ) {
		free(subq[subq_head].text);
		subq_head = (subq_head + 1) % SUBQ;
		subq_len--;
	}
	int t = (subq_head + subq_len++) % SUBQ;
	subq[t].start = start * 100;
	subq[t].end = end * 100;
	subq[t].text = strdup(text);
	pthread_cond_broadcast(&cond);
	pthread_mutex_unlock(&lock);
}

/* Reads one packet: audio goes to the decoder, subtitles to the queue. -1 at the end. */
static int read_one(void)
{
	if (eof)
		return -1;
	if (av_read_frame(fmt, pkt) < 0) {
		pthread_mutex_lock(&lock);
		eof = 1;
		pthread_cond_broadcast(&cond);
		pthread_mutex_unlock(&lock);
		return -1;
	}
	if (pkt->pts != AV_NOPTS_VALUE)
		last_pts = pkt->pts * av_q2d(fmt->streams[pkt->stream_index]->time_base) - start_sec;
	if (pkt->stream_index == audio_idx && adec)
		avcodec_send_packet(adec, pkt);
	else if (pkt->stream_index == sub_idx)
		decode_sub(pkt);
	av_packet_unref(pkt);
	return 0;
}

/* Fills pcm with the next decoded PCM; -1 once the audio stream is drained. */
static int next_pcm(void)
{
	pcm_len = 0;
	for (;;) {
		int r = avcodec_receive_frame(adec, frame);
		if (r == 0) {
			int n = convert(frame);
			decoded = 1;
			av_frame_unref(frame);
			if (n < 0)
				return -1;
			if (n > 0)
				return n;
		} else if (r == AVERROR(EAGAIN)) {
			if (read_one() < 0 && !flushed) {
				avcodec_send_packet(adec, NULL);
				flushed = 1;
			}
		} else
			return -1;
	}
}

static void set_audio(int pos)
{
	avcodec_free_context(&adec);
	swr_free(&swr);
	audio_idx = pos >= 0 && pos < n_audio ? audio_list[pos] : -1;
	if (audio_idx >= 0 && !(adec = open_decoder(audio_idx)))
		audio_idx = -1;
}

static void set_sub(int pos)
{
	avcodec_free_context(&sdec);
	pthread_mutex_lock(&lock);
	sub_idx = pos >= 0 && pos < n_sub ? sub_list[pos] : -1;
	if (sub_switch == pos)
		sub_switch = -1;
	clear_subs();
	pthread_mutex_unlock(&lock);
	if (sub_idx >= 0 && !(sdec = open_decoder(sub_idx)))
		sub_idx = -1;
}

/* The stream has ended: the subtitle waits no longer wait for the clock. Returns -1. */
static int at_end(void)
{
	pthread_mutex_lock(&lock);
	ended = 1;
	pthread_cond_broadcast(&cond);
	pthread_mutex_unlock(&lock);
	return -1;
}

static int pos_of(int idx, int *list, int n)
{
	for (int i = 0; i < n; i++)
		if (list[i] == idx)
			return i;
	return n;
}

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved)
{
	avformat_network_init();
	return JNI_VERSION_1_6;
}

JNIEXPORT jint JNICALL F(hasVideoStream)(JNIEnv *env, jobject thiz, jstring path)
{
	AVFormatContext *c = NULL;
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	int ret = -1;
	if (avformat_open_input(&c, p, NULL, NULL) == 0) {
		ret = 0;
		if (avformat_find_stream_info(c, NULL) >= 0)
			for (unsigned i = 0; i < c->nb_streams; i++)
				if (c->streams[i]->codecpar->codec_type == AVMEDIA_TYPE_VIDEO
						&& !(c->streams[i]->disposition & AV_DISPOSITION_ATTACHED_PIC))
					ret = 1;
		avformat_close_input(&c);
	}
	(*env)->ReleaseStringUTFChars(env, path, p);
	return ret;
}

/* flags bit 0 set: audio only (video streams ignored) */
JNIEXPORT jint JNICALL F(candyffmpegInit)(JNIEnv *env, jobject thiz, jstring path, jint flags)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	int r = avformat_open_input(&fmt, p, NULL, NULL);
	(*env)->ReleaseStringUTFChars(env, path, p);
	pthread_mutex_lock(&lock);
	stop = paused = seek_req = ext_subs = ended = 0;
	audio_switch = sub_switch = -1;
	clk_base = 0;
	aclk = vclk_base = 0;
	vclk_start = now();
	clear_subs();
	pthread_mutex_unlock(&lock);
	eof = flushed = need_base = hw = decoded = 0;
	last_pts = drop_to = 0;
	if (r < 0 || avformat_find_stream_info(fmt, NULL) < 0) {
		close_all();
		return -1;
	}
	start_sec = fmt->start_time != AV_NOPTS_VALUE ? fmt->start_time / (double) AV_TIME_BASE : 0;
	for (unsigned i = 0; i < fmt->nb_streams; i++) {
		AVStream *st = fmt->streams[i];
		enum AVMediaType t = st->codecpar->codec_type;
		if (t == AVMEDIA_TYPE_AUDIO && n_audio < 32)
			audio_list[n_audio++] = i;
		else if (t == AVMEDIA_TYPE_SUBTITLE && n_sub < 32)
			sub_list[n_sub++] = i;
		else if (t == AVMEDIA_TYPE_VIDEO && !(flags & 1) && video_idx < 0
				&& !(st->disposition & AV_DISPOSITION_ATTACHED_PIC))
			video_idx = i;
	}
	return 0;
}

JNIEXPORT jint JNICALL F(candyffmpegOpen)(JNIEnv *env, jobject thiz)
{
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz),
			"isTargetFrequencySupported", "(II)I");
	int best;
	if (!fmt)
		return -1;
	best = av_find_best_stream(fmt, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0);
	set_audio(best >= 0 ? pos_of(best, audio_list, n_audio) : -1);
	if (audio_idx < 0 && video_idx < 0)
		return -1;
	set_sub(video_idx >= 0 && n_sub ? 0 : -1);
	out_rate = 0;
	if (adec) {
		int rates[] = { adec->sample_rate, 48000, 44100 };
		for (int i = 0; i < 3 && !out_rate; i++)
			if (rates[i] > 0 && (*env)->CallIntMethod(env, thiz, m, rates[i], 0) > 0)
				out_rate = rates[i];
		if ((*env)->ExceptionCheck(env))
			return -1;
		if (!out_rate)
			out_rate = 44100;
	}
	pkt = av_packet_alloc();
	frame = av_frame_alloc();
	ffr = av_frame_alloc();
	pthread_mutex_lock(&lock);
	filter_dirty = 1;
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT void JNICALL F(candyffmpegPlay)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	pace_start = vclk_start = now();
	pace_samples = 0;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL F(candyffmpegDestroy)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	stop = 1;
	pthread_cond_broadcast(&cond);
	while (hw_loop)
		pthread_cond_wait(&cond, &lock);
	clear_subs();
	pthread_mutex_unlock(&lock);
	close_all();
}

JNIEXPORT jint JNICALL F(candyAudioRead)(JNIEnv *env, jobject thiz, jbyteArray array)
{
	int do_seek, target, asw, ssw, flt, n;
	if (!fmt || !pkt)
		return -1;
	pthread_mutex_lock(&lock);
	if (stop) {
		pthread_mutex_unlock(&lock);
		return -1;
	}
	do_seek = seek_req;
	target = seek_target;
	asw = audio_switch;
	ssw = sub_switch;
	flt = filter_dirty;
	seek_req = filter_dirty = 0;
	pthread_mutex_unlock(&lock);

	if (asw >= 0) {
		int was = adec != NULL;
		set_audio(asw);
		pthread_mutex_lock(&lock);
		if (audio_switch == asw)
			audio_switch = -1;
		if (was && !adec) {
			vclk_base = aclk;
			vclk_start = now();
		}
		pthread_mutex_unlock(&lock);
		if (adec && out_rate) {
			need_base = 1;
			seek_target = (int) aclk;
			callback(env, thiz, "resetAudioParams", "(II)V", out_rate, 0);
		}
	}
	if (ssw >= 0)
		set_sub(ssw);
	if (flt)
		build_filters();
	if (do_seek) {
		av_seek_frame(fmt, -1, (int64_t) ((target + start_sec) * AV_TIME_BASE), AVSEEK_FLAG_BACKWARD);
		if (adec)
			avcodec_flush_buffers(adec);
		if (sdec)
			avcodec_flush_buffers(sdec);
		swr_free(&swr);
		build_filters();
		eof = flushed = 0;
		last_pts = drop_to = target;
		pthread_mutex_lock(&lock);
		clear_subs();
		pace_start = now();
		pace_samples = 0;
		pthread_mutex_unlock(&lock);
		if (adec) {
			need_base = 1;
			callback(env, thiz, "resetAudioParams", "(II)V", out_rate, 0);
		}
	}
	if ((*env)->ExceptionCheck(env))
		return -1;

	if (!adec) {
		/* no audio: demux along the video clock, for the subtitles and the end */
		double v, end;
		pthread_mutex_lock(&lock);
		v = video_clock();
		pthread_mutex_unlock(&lock);
		while (!eof && last_pts < v + 0.5)
			read_one();
		end = fmt->duration > 0 ? fmt->duration / (double) AV_TIME_BASE : last_pts;
		if (eof && v >= end)
			return at_end();
		usleep(20000);
		return 0;
	}

	n = next_pcm();
	if (n < 0 && !decoded) {
		/* the stream ended without a frame that could be decoded */
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), "nothing decodable");
		return -1;
	}
	if (n < 0)
		return at_end();
	if ((*env)->GetArrayLength(env, array) < n) {
		jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz),
				"PrepareAudioBuffer", "(I)[B");
		array = (*env)->CallObjectMethod(env, thiz, m, n);
		if ((*env)->ExceptionCheck(env) || !array)
			return -1;
	}
	(*env)->SetByteArrayRegion(env, array, 0, n, (const jbyte *) pcm);

	/* pace: stay at most LEAD seconds ahead of real time */
	pthread_mutex_lock(&lock);
	pace_samples += n / 4;
	for (;;) {
		double ahead = pace_samples / (double) out_rate - (now() - pace_start);
		if (ahead <= LEAD || stop || paused || seek_req)
			break;
		wait_ms(ahead - LEAD > 0.02 ? 20 : (int) ((ahead - LEAD) * 1000) + 1);
	}
	pthread_mutex_unlock(&lock);
	return n;
}

JNIEXPORT void JNICALL F(setdecoderdata)(JNIEnv *env, jobject thiz, jint ptr, jint status)
{
	pthread_mutex_lock(&lock);
	switch (ptr) {
	case 0:		/* stop */
		stop = status;
		break;
	case 1:		/* pause / resume */
		if (status && !paused) {
			vclk_base = video_clock();
			paused = 1;
		} else if (!status && paused) {
			paused = 0;
			vclk_start = pace_start = now();
			pace_samples = 0;
		}
		break;
	case 2:		/* seek while dragging */
	case 3:		/* seek */
		seek_req = 1;
		seek_target = status;
		vclk_base = status;
		vclk_start = now();
		if (audio_idx >= 0)
			clk_base = (int64_t) status * out_rate;
		clear_subs();
		break;
	case 4:		/* rebuild the effects graph */
		filter_dirty = status;
		break;
	case 5:		/* effects on / off */
		filter_on = status;
		break;
	}
	pthread_cond_broadcast(&cond);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL F(candyUpdateFilterString)(JNIEnv *env, jobject thiz, jstring s)
{
	const char *p = (*env)->GetStringUTFChars(env, s, NULL);
	pthread_mutex_lock(&lock);
	snprintf(filter_str, sizeof(filter_str), "%s", p);
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, s, p);
}

JNIEXPORT jint JNICALL F(isAudioEnabled)(JNIEnv *env, jobject thiz)
{
	return fmt && audio_idx >= 0;
}

JNIEXPORT jint JNICALL F(candyGetRefClkType)(JNIEnv *env, jobject thiz)
{
	return audio_idx >= 0 ? 1 : 0;
}

JNIEXPORT jlong JNICALL F(candyClockBase)(JNIEnv *env, jobject thiz)
{
	jlong r;
	pthread_mutex_lock(&lock);
	r = fmt && audio_idx >= 0 ? clk_base : -1;
	pthread_mutex_unlock(&lock);
	return r;
}

JNIEXPORT void JNICALL F(candyUpdateAudioClock)(JNIEnv *env, jobject thiz)
{
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz),
			"nativeAudioVideoClockSync", "(D)D");
	double v, a;
	pthread_mutex_lock(&lock);
	v = video_clock();
	pthread_mutex_unlock(&lock);
	a = (*env)->CallDoubleMethod(env, thiz, m, v);
	if ((*env)->ExceptionCheck(env))
		return;
	pthread_mutex_lock(&lock);
	aclk = a;
	pthread_cond_broadcast(&cond);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jlong JNICALL F(candyGetDuration)(JNIEnv *env, jobject thiz)
{
	return fmt && fmt->duration > 0 ? (fmt->duration + AV_TIME_BASE / 2) / AV_TIME_BASE : 0;
}

JNIEXPORT jint JNICALL F(candyGetSampleRate)(JNIEnv *env, jobject thiz)
{
	return out_rate;
}

JNIEXPORT jint JNICALL F(candyGetFrameRate)(JNIEnv *env, jobject thiz)
{
	if (!fmt || video_idx < 0)
		return 0;
	AVRational r = fmt->streams[video_idx]->avg_frame_rate;
	if (!r.num || !r.den)
		r = fmt->streams[video_idx]->r_frame_rate;
	return r.den ? (int) (av_q2d(r) + 0.5) : 0;
}

JNIEXPORT jintArray JNICALL F(candyGetVideoRes)(JNIEnv *env, jobject thiz)
{
	jint wh[2] = { 0, 0 };
	jintArray a = (*env)->NewIntArray(env, 2);
	if (fmt && video_idx >= 0) {
		wh[0] = fmt->streams[video_idx]->codecpar->width;
		wh[1] = fmt->streams[video_idx]->codecpar->height;
	}
	(*env)->SetIntArrayRegion(env, a, 0, 2, wh);
	return a;
}

JNIEXPORT void JNICALL F(getVideoStreamFormat)(JNIEnv *env, jobject thiz, jobject sb)
{
	if (fmt && video_idx >= 0)
		append(env, sb, avcodec_get_name(fmt->streams[video_idx]->codecpar->codec_id));
}

JNIEXPORT jint JNICALL F(candyGetNAudioStreams)(JNIEnv *env, jobject thiz)
{
	return n_audio;
}

JNIEXPORT jint JNICALL F(candyGetNSubtitleStreams)(JNIEnv *env, jobject thiz)
{
	return n_sub;
}

static void describe(JNIEnv *env, jobject sb, int *list, int n, int i)
{
	char d[64];
	const char *l = i >= 0 && i < n ? stream_lang(list[i]) : NULL;
	if (l)
		snprintf(d, sizeof(d), "%s", l);
	else
		snprintf(d, sizeof(d), "Track %d", i + 1);
	append(env, sb, d);
}

JNIEXPORT void JNICALL F(candyGetAudioStream)(JNIEnv *env, jobject thiz, jint i, jobject sb)
{
	describe(env, sb, audio_list, n_audio, i);
}

JNIEXPORT void JNICALL F(candyGetSubtitleStream)(JNIEnv *env, jobject thiz, jint i, jobject sb)
{
	describe(env, sb, sub_list, n_sub, i);
}

/* type 1 audio, 3 subtitle: position in the stream list, the list's length for none */
JNIEXPORT jint JNICALL F(getStreamIndex)(JNIEnv *env, jobject thiz, jint type)
{
	int a, s;
	pthread_mutex_lock(&lock);
	a = audio_switch >= 0 ? audio_switch : pos_of(audio_idx, audio_list, n_audio);
	s = sub_switch >= 0 ? sub_switch : pos_of(sub_idx, sub_list, n_sub);
	pthread_mutex_unlock(&lock);
	return type == 1 ? a : type == 3 ? s : video_idx;
}

/* applied by the reading thread at its next read */
JNIEXPORT void JNICALL F(switchStream)(JNIEnv *env, jobject thiz, jint type, jint pos)
{
	pthread_mutex_lock(&lock);
	if (type == 1 && pos >= 0)
		audio_switch = pos < n_audio ? pos : n_audio;
	else if (type == 3 && pos >= 0) {
		sub_switch = pos < n_sub ? pos : n_sub;
		clear_subs();
	}
	pthread_mutex_unlock(&lock);
}

/*
 * Next embedded subtitle as {start, end} in hundredths, its text appended to sb. Waits for one
 * while a subtitle track is chosen; {-1, -1} after the stop or at the end of the file. With
 * external subtitles on it gives an empty entry ending at once, so the caller turns to them.
 */
JNIEXPORT jdoubleArray JNICALL F(getSubtitle)(JNIEnv *env, jobject thiz, jobject sb)
{
	jdouble t[2] = { -1, -1 };
	char *text = NULL;
	jdoubleArray a = (*env)->NewDoubleArray(env, 2);
	pthread_mutex_lock(&lock);
	for (;;) {
		if (stop)
			break;
		if (ext_subs) {
			t[0] = t[1] = 0;
			break;
		}
		if (subq_len) {
			t[0] = subq[subq_head].start;
			t[1] = subq[subq_head].end;
			text = subq[subq_head].text;
			subq_head = (subq_head + 1) % SUBQ;
			subq_len--;
			break;
		}
		if (eof && sub_switch < 0)
			break;
		wait_ms(50);
	}
	pthread_mutex_unlock(&lock);
	if (text)
		append(env, sb, text);
	free(text);
	(*env)->SetDoubleArrayRegion(env, a, 0, 2, t);
	return a;
}

/*
 * Waits until the clock reaches start (0), or -1 when end has passed, on a seek, switch, stop or
 * the stream's end.
 */
JNIEXPORT jint JNICALL F(renderSubtitleWait)(JNIEnv *env, jobject thiz, jdouble start, jdouble end)
{
	int r, gen;
	pthread_mutex_lock(&lock);
	gen = sub_gen;
	sub_end = end;
	for (;;) {
		double c = aclk * 100;
		if (stop || ended || gen != sub_gen || c >= end) {
			r = -1;
			break;
		}
		if (c >= start) {
			r = 0;
			break;
		}
		wait_ms(50);
	}
	pthread_mutex_unlock(&lock);
	return r;
}

/* Waits until the shown subtitle's end, a seek, switch, stop or the stream's end. */
JNIEXPORT void JNICALL F(clearSubtitleWait)(JNIEnv *env, jobject thiz)
{
	int gen;
	pthread_mutex_lock(&lock);
	gen = sub_gen;
	while (!stop && !ended && gen == sub_gen && aclk * 100 < sub_end)
		wait_ms(50);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL F(supportExternalSubtitle)(JNIEnv *env, jobject thiz, jint on)
{
	pthread_mutex_lock(&lock);
	ext_subs = on;
	sub_gen++;
	pthread_cond_broadcast(&cond);
	pthread_mutex_unlock(&lock);
}

/* No hardware decoding: reports the setup at once, then keeps the video clock until the stop. */
JNIEXPORT jint JNICALL F(HwDecoderLoop)(JNIEnv *env, jobject thiz, jint mode)
{
	pthread_mutex_lock(&lock);
	hw = mode;
	hw_loop = 1;
	pthread_mutex_unlock(&lock);
	callback(env, thiz, "HwDecoderSetupNativeCallback", "()V");
	(*env)->ExceptionClear(env);
	callback(env, thiz, "hwdecoderUIUpdate", "(III)V", hw, 0, 0);
	(*env)->ExceptionClear(env);
	pthread_mutex_lock(&lock);
	while (!stop) {
		vclk_base = paused ? vclk_base : video_clock();
		if (!paused)
			vclk_start = now();
		wait_ms(10);
	}
	hw_loop = 0;
	pthread_cond_broadcast(&cond);
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL F(isHwDecoder)(JNIEnv *env, jobject thiz)
{
	return hw;
}

JNIEXPORT jint JNICALL F(switchHwdecoder)(JNIEnv *env, jobject thiz, jint is_hw)
{
	hw = is_hw ? 1 : 0;
	callback(env, thiz, "hwdecoderUIUpdate", "(III)V", hw, 1, 0);
	return hw;
}

JNIEXPORT jint JNICALL F(getVideoPacketHW)(JNIEnv *env, jobject thiz, jobject buf, jint size)
{
	return 0;	/* no packets are held for a hardware decoder */
}

JNIEXPORT void JNICALL F(candySyncVideoHW)(JNIEnv *env, jobject thiz, jlong clk)
{
}

JNIEXPORT jint JNICALL F(naSetup)(JNIEnv *env, jobject thiz, jint x, jint y)
{
	return 0;
}

JNIEXPORT void JNICALL F(naSetSurface)(JNIEnv *env, jobject thiz, jobject s)
{
	if (surface)
		(*env)->DeleteGlobalRef(env, surface);
	surface = s ? (*env)->NewGlobalRef(env, s) : NULL;
}
