# Run by Maven: unpacks the AARs' classes, makes R and target/res.apk.
set -e
cd target; mkdir -p classes gen; s=(-S ../src/main/res); p=
for a in dependency/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d classes
  if [ -d $d/res ]; then
    find $d/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
    s+=(-S $d/res)
  fi
  p+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${s[@]}" -J gen -F res.apk --extra-packages ${p#:}
javac -nowarn -d classes $(find gen -name R.java)
