#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static const char suffix[] = ".bacy";

/* XORs each byte of the file at path with the key's bytes in turn, so that the same key undoes it.
 * The result goes beside the input: path + ".bacy", or path without ".bacy" when it ends so.
 * Returns 0 when done, 1 when the input can't be opened, 2 when the output can't be opened. */
static int bacy_crypt(const char *path, const char *key)
{
	size_t len = strlen(path), slen = strlen(suffix), klen = strlen(key), k = 0;
	char *outpath = malloc(len + slen + 1);
	FILE *in, *out;
	int c;

	strcpy(outpath, path);
	if (len > slen && strcmp(path + len - slen, suffix) == 0)
		outpath[len - slen] = '\0';
	else
		strcat(outpath, suffix);

	in = fopen(path, "rb");
	if (in == NULL) {
		free(outpath);
		return 1;
	}
	out = fopen(outpath, "wb");
	free(outpath);
	if (out == NULL) {
		fclose(in);
		return 2;
	}
	while ((c = fgetc(in)) != EOF) {
		fputc(c ^ (unsigned char) key[k], out);
		k = (k + 1) % klen;
	}
	fclose(in);
	fclose(out);
	return 0;
}

JNIEXPORT jint JNICALL
Java_bacy_fileencrypt_android_BacyActivity_MainbacyEnc(JNIEnv *env, jclass cls, jstring targetpath, jstring enckey)
{
	const char *path = (*env)->GetStringUTFChars(env, targetpath, NULL);
	const char *key = (*env)->GetStringUTFChars(env, enckey, NULL);
	jint status = bacy_crypt(path, key);

	(*env)->ReleaseStringUTFChars(env, targetpath, path);
	(*env)->ReleaseStringUTFChars(env, enckey, key);
	return status;
}
