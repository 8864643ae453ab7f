// Native part of CalibrationView: shows each NV21 frame in colour with the chessboard corners found on it,
// keeps the captured views and calibrates the camera matrix K from them.
#include <jni.h>
#include <cstdio>
#include <string>
#include <vector>
#include <opencv2/calib3d.hpp>
#include <opencv2/imgproc.hpp>

// inner corners of the calibration chessboard
static const cv::Size BOARD(9, 6);
// CalibrationView's action values
enum { ACTION_PREVIEW, ACTION_CAPTURE, ACTION_DONE };

// corners of the views captured since the last calibration
static std::vector<std::vector<cv::Point2f> > views;

extern "C" JNIEXPORT jstring JNICALL Java_com_solvatro_CalibrationView_Calibration(JNIEnv *env,
		jobject, jint width, jint height, jbyteArray yuv, jintArray rgba, jdoubleArray K,
		jintArray action) {
	jint act;
	env->GetIntArrayRegion(action, 0, 1, &act);
	jbyte *yuvData = env->GetByteArrayElements(yuv, 0);
	jint *rgbaData = env->GetIntArrayElements(rgba, 0);
	// NV21: the luminance plane, then VU pairs at half resolution
	cv::Mat gray(height, width, CV_8UC1, yuvData);
	// an Android ARGB int is the bytes B, G, R, A in little-endian memory
	cv::Mat bgra(height, width, CV_8UC4, rgbaData);
	cv::cvtColor(cv::Mat(height + height / 2, width, CV_8UC1, yuvData), bgra, cv::COLOR_YUV2BGRA_NV21);

	std::vector<cv::Point2f> corners;
	bool found = cv::findChessboardCorners(gray, BOARD, corners, cv::CALIB_CB_ADAPTIVE_THRESH
			| cv::CALIB_CB_NORMALIZE_IMAGE | cv::CALIB_CB_FAST_CHECK);
	if (found)
		cv::cornerSubPix(gray, corners, cv::Size(11, 11), cv::Size(-1, -1),
				cv::TermCriteria(cv::TermCriteria::EPS + cv::TermCriteria::COUNT, 30, 0.01));
	cv::drawChessboardCorners(bgra, BOARD, corners, found);
	std::string log = found ? "board found" : "no board";

	if (act == ACTION_CAPTURE && found) {
		views.push_back(corners);
		act = ACTION_PREVIEW;
	} else if (act == ACTION_DONE) {
		if (views.size() < 3) {
			log += ", at least 3 views are needed to calibrate";
		} else {
			// the board's corners in squares, in the order findChessboardCorners gives them
			std::vector<cv::Point3f> board;
			for (int i = 0; i < BOARD.height; i++)
				for (int j = 0; j < BOARD.width; j++)
					board.push_back(cv::Point3f(j, i, 0));
			cv::Mat M, distortion;
			std::vector<cv::Mat> rvecs, tvecs;
			double rms = cv::calibrateCamera(std::vector<std::vector<cv::Point3f> >(views.size(), board),
					views, cv::Size(width, height), M, distortion, rvecs, tvecs);
			env->SetDoubleArrayRegion(K, 0, 9, M.ptr<double>());
			char text[100];
			snprintf(text, sizeof text, ", rms error %.3f, fx %.1f fy %.1f cx %.1f cy %.1f", rms,
					M.at<double>(0, 0), M.at<double>(1, 1), M.at<double>(0, 2), M.at<double>(1, 2));
			log += text;
			views.clear();
		}
		act = ACTION_PREVIEW;
	}
	env->ReleaseIntArrayElements(rgba, rgbaData, 0);
	env->ReleaseByteArrayElements(yuv, yuvData, JNI_ABORT);
	env->SetIntArrayRegion(action, 0, 1, &act);
	return env->NewStringUTF((log + ", views kept: " + std::to_string(views.size())).c_str());
}
