// Placeholder game script: shows what the app hands the page.
function native_callback(json) {
  console.log("native_callback: " + json);
}
