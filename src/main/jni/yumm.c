/*
 * The game's JNI library yumm: decodes one JPEG frame with libjpeg into the RGB_565 pixels that
 * FrameAnimation copies into its bitmap (2 bytes a pixel, low byte first).
 */
#include <stdio.h>
#include <stdlib.h>
#include <setjmp.h>
#include <jni.h>
#include <jpeglib.h>

struct decode_error {
	struct jpeg_error_mgr pub;
	jmp_buf jump;
};

/* libjpeg's own error_exit ends the process, so a bad frame returns to the decoder instead. */
static void on_error(j_common_ptr cinfo)
{
	(*cinfo->err->output_message)(cinfo);
	longjmp(((struct decode_error *) cinfo->err)->jump, 1);
}

/*
 * Decodes data[offset, offset + length) and writes at most width x height pixels into imageBuffer
 * from bitmapOffset, no more than bitmapLength bytes. The frame is only written to the buffer, so
 * no Bitmap is returned.
 */
JNIEXPORT jobject JNICALL Java_com_meldevo_yumm_FrameAnimation_nativeDecodeByteArray(JNIEnv *env,
		jclass cls, jbyteArray data, jint offset, jint length, jint width, jint height,
		jbyteArray imageBuffer, jint bitmapOffset, jint bitmapLength)
{
	struct jpeg_decompress_struct cinfo;
	struct decode_error error;
	JSAMPLE *volatile row = NULL;
	jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, imageBuffer, NULL);
	long end = (long) bitmapOffset + bitmapLength;

	cinfo.err = jpeg_std_error(&error.pub);
	error.pub.error_exit = on_error;
	jpeg_create_decompress(&cinfo);
	if (setjmp(error.jump) == 0) {
		jpeg_mem_src(&cinfo, (unsigned char *) in + offset, length);
		jpeg_read_header(&cinfo, TRUE);
		cinfo.out_color_space = JCS_RGB;
		jpeg_start_decompress(&cinfo);
		row = malloc(cinfo.output_width * 3);
		while (cinfo.output_scanline < cinfo.output_height) {
			JSAMPROW rows[1] = { row };
			long y = cinfo.output_scanline;
			jpeg_read_scanlines(&cinfo, rows, 1);
			for (long x = 0; y < height && x < width && x < cinfo.output_width; x++) {
				long at = bitmapOffset + (y * width + x) * 2;
				unsigned int pixel = ((row[x * 3] & 0xf8) << 8) | ((row[x * 3 + 1] & 0xfc) << 3)
						| (row[x * 3 + 2] >> 3);
				if (at + 2 > end)
					break;
				out[at] = (jbyte) (pixel & 0xff);
				out[at + 1] = (jbyte) (pixel >> 8);
			}
		}
		jpeg_finish_decompress(&cinfo);
	}
	jpeg_destroy_decompress(&cinfo);
	free(row);
	(*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, imageBuffer, out, 0);
	return NULL;
}
