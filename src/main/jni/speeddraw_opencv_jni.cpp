// Native scoring for ResultActivity: compares the shape of a drawing with the shape of its
// picture, using OpenCV.
#include <jni.h>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>
#include <locale>
#include <sstream>
#include <vector>

using namespace cv;

// The dark regions of an image, filled inside their outer contours, as a 0/255 mask, so that a
// traced outline counts as the shape it encloses.
static Mat filledDarkRegions(const Mat& image)
{
    Mat gray, dark;
    if (image.channels() == 4)
        cvtColor(image, gray, COLOR_RGBA2GRAY);
    else if (image.channels() == 3)
        cvtColor(image, gray, COLOR_BGR2GRAY);
    else
        gray = image;
    threshold(gray, dark, 128, 255, THRESH_BINARY_INV);
    std::vector<std::vector<Point> > contours;
    findContours(dark, contours, RETR_EXTERNAL, CHAIN_APPROX_SIMPLE);
    Mat filled = Mat::zeros(image.size(), CV_8UC1);
    drawContours(filled, contours, -1, Scalar(255), FILLED);
    return filled;
}

// Returns 1 - intersection/union of the two shapes as text (0 is the same shape, 1 no overlap),
// or text starting with "NONE" when there is nothing to compare. Writes an RGBA comparison
// image the picture's size into out: picture only blue, drawing only red, both green.
extern "C" JNIEXPORT jstring JNICALL
Java_com_tortaro_opencv_speeddraw_ResultActivity_MatchImages(JNIEnv* env, jobject, jlong addr1, jlong addr2, jlong outAddr)
{
    Mat& picture = *(Mat*)addr1;
    Mat& drawing = *(Mat*)addr2;
    Mat& out = *(Mat*)outAddr;
    if (picture.empty() || drawing.empty())
        return env->NewStringUTF("NONE: an image is empty");

    Mat sized = drawing;
    if (drawing.size() != picture.size())
        resize(drawing, sized, picture.size());
    Mat a = filledDarkRegions(picture);
    Mat b = filledDarkRegions(sized);

    out.create(picture.size(), CV_8UC4);
    out.setTo(Scalar(255, 255, 255, 255));
    out.setTo(Scalar(0, 0, 255, 255), a & ~b);
    out.setTo(Scalar(255, 0, 0, 255), b & ~a);
    out.setTo(Scalar(0, 160, 0, 255), a & b);

    int unionArea = countNonZero(a | b);
    if (countNonZero(a) == 0 || countNonZero(b) == 0)
        return env->NewStringUTF("NONE: no dark region");
    std::ostringstream text;
    text.imbue(std::locale::classic());
    text << 1.0 - (double)countNonZero(a & b) / unionArea;
    return env->NewStringUTF(text.str().c_str());
}
