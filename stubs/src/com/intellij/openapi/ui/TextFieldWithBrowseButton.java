// Stand-in for the host platform: a text field with a browse button opening a file chooser.
package com.intellij.openapi.ui;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.ui.components.fields.ExtendableTextField;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.io.File;

public class TextFieldWithBrowseButton extends JPanel {
  private final JTextField myTextField;
  private final JButton myButton = new JButton("...");

  public TextFieldWithBrowseButton() {
    this(new ExtendableTextField());
  }

  public TextFieldWithBrowseButton(@NotNull JTextField field) {
    super(new BorderLayout());
    myTextField = field;
    add(myTextField, BorderLayout.CENTER);
    add(myButton, BorderLayout.EAST);
  }

  public @NotNull JTextField getTextField() {
    return myTextField;
  }

  public @NotNull JTextField getChildComponent() {
    return myTextField;
  }

  public @NotNull JButton getButton() {
    return myButton;
  }

  public @NotNull String getText() {
    return myTextField.getText();
  }

  public void setText(String text) {
    myTextField.setText(text);
  }

  public void addActionListener(@NotNull ActionListener listener) {
    myButton.addActionListener(listener);
  }

  /** The browse button picks a file or folder the descriptor allows and puts its path in the field. */
  public void addBrowseFolderListener(@Nullable Project project, @NotNull FileChooserDescriptor descriptor) {
    myButton.addActionListener(e -> {
      // This stub opens a Swing JFileChooser at the field's current path instead of the platform's
      // file chooser, ignores the project, and takes only the title and the file-or-folder choice
      // from the descriptor, so the descriptor's file filters do not apply.
      JFileChooser chooser = new JFileChooser(getText().isEmpty() ? null : new File(getText()));
      chooser.setDialogTitle(descriptor.getTitle());
      chooser.setFileSelectionMode(descriptor.isChooseFolders()
                                   ? (descriptor.isChooseFiles() ? JFileChooser.FILES_AND_DIRECTORIES : JFileChooser.DIRECTORIES_ONLY)
                                   : JFileChooser.FILES_ONLY);
      if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) setText(chooser.getSelectedFile().getPath());
    });
  }

  public void addBrowseFolderListener(@Nullable Project project, @NotNull FileChooserDescriptor descriptor,
                                      @NotNull TextComponentAccessor<? super JTextField> accessor) {
    addBrowseFolderListener(project, descriptor); // the chosen path replaces the whole text, as TEXT_FIELD_WHOLE_TEXT does
  }
}
